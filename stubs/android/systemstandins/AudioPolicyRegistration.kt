// Stand-in for the Android audio service's answer to the audio policy registration that playback
// capture asks for: Robolectric's service answers null, which AudioRecord takes as a refusal.
package systemstandins

import android.media.AudioManager
import android.media.IAudioService
import java.lang.reflect.Proxy
import java.util.UUID

object AudioPolicyRegistration {
    /** Puts an audio service that registers every policy in front of Robolectric's. */
    fun install() {
        val getService = AudioManager::class.java.getDeclaredMethod("getService").apply { isAccessible = true }
        val service = getService.invoke(null) as IAudioService
        // Every registration succeeds; other calls pass to Robolectric's service.
        val answering = Proxy.newProxyInstance(
            IAudioService::class.java.classLoader, arrayOf(IAudioService::class.java)
        ) { _, method, args ->
            if (method.name == "registerAudioPolicy") UUID.randomUUID().toString()
            else method.invoke(service, *(args ?: emptyArray()))
        }
        AudioManager::class.java.getDeclaredField("sService").apply { isAccessible = true }.set(null, answering)
    }
}
