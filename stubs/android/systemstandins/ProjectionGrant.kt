// Stand-in for the Android system's media projection grant, which the screen-capture dialog hands
// back on OK; Robolectric has none. It keeps the projection's callback so the system can end it.
package systemstandins

import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import java.lang.reflect.Proxy

class ProjectionGrant {
    private var callback: IMediaProjectionCallback? = null

    private val projection: IMediaProjection = Proxy.newProxyInstance(
        IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)
    ) { _, method, args ->
        when (method.name) {
            "start" -> callback = args[0] as IMediaProjectionCallback
            "asBinder" -> return@newProxyInstance binder
        }
        // The grant allows audio; everything else it answers with the type's empty value.
        when (method.returnType) {
            Boolean::class.javaPrimitiveType -> method.name == "canProjectAudio"
            Int::class.javaPrimitiveType -> 0
            else -> null
        }
    } as IMediaProjection

    private val binder = object : Binder() {
        override fun queryLocalInterface(descriptor: String) = projection
    }

    /** The data of the dialog's OK. */
    fun intent(): Intent = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder)

    /** The system ends the projection. */
    fun end() = callback!!.onStop()
}
