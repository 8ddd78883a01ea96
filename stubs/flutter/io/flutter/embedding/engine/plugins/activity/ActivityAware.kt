// Stand-in for the Flutter engine's activity API for plug-ins (the engine is a host no registry
// here serves).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/** The activity a plug-in is attached to; the host hands it that activity's results. */
class ActivityPluginBinding(val activity: Activity) {

    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    /**
     * No listener is ever removed; Flutter's binding also has removeActivityResultListener.
     */
    private val listeners = ArrayList<ActivityResultListener>()

    fun addActivityResultListener(listener: ActivityResultListener) {
        listeners.add(listener)
    }

    /** Goes through the listeners until one handles the result; tells whether one did. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        listeners.any { it.onActivityResult(requestCode, resultCode, data) }
}
