/*
 * Runs AudioRecorderPlugin through one whole session inside a Robolectric activity, as a Flutter
 * host and its Dart side would, and prints each answer. The plugin is attached to the engine and
 * then to the activity, and the audio policy registration is installed before any start. A tone is
 * queued as played sound, and the screen-capture dialog is answered by hand through the activity
 * binding. The PCM the plugin sends back on the channel is gathered until it matches the tone. The
 * session then stops, disposes, has a start cancelled and detaches.
 */
package example

import android.app.Activity
import android.os.Looper
import app.audiorecorder.AudioRecorderPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.Reply
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import systemstandins.AudioPolicyRegistration
import systemstandins.PlayedSound
import systemstandins.ProjectionGrant

/** Does the host's part for AudioRecorderPlugin and calls it as a Dart app would. */
@RunWith(RobolectricTestRunner::class)
class AudioRecorderExample {

    @Test
    fun run() {
        // Sends android.util.Log output to standard output, so the plugin's log lines appear next
        // to the printed answers.
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val application = shadowOf(activity.application)
        // Carries calls in process: callPlatform reaches the plugin's handler, and the plugin's
        // invokeMethod reaches the Dart listener below.
        val messenger = BinaryMessenger()
        val pcm = ByteArrayOutputStream()
        // Only onPcmData calls are kept, and their byte arrays are appended in the order they
        // arrive.
        messenger.setDartListener("flutter_system_audio_recorder") { call ->
            if (call.method == "onPcmData") pcm.write(call.arguments as ByteArray)
        }
        val plugin = AudioRecorderPlugin()
        val engine = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger)
        val binding = ActivityPluginBinding(activity)
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(binding)
        AudioPolicyRegistration.install()
        val mainLooper = shadowOf(Looper.getMainLooper())

        // The answer is read only after the main looper has been idled, so a reply that was posted
        // to the main thread is already set. A null answer means start is still waiting for the
        // dialog.
        fun call(method: String, arguments: Any? = null): Reply {
            val reply = messenger.callPlatform("flutter_system_audio_recorder", MethodCall(method, arguments))
            mainLooper.idle()
            println(">>> $method ${arguments ?: ""}: ${reply.answer ?: "(waiting for the dialog)"}")
            return reply
        }
        // As the system's screen-capture dialog answers, then the start's answer.
        fun answerDialog(start: Reply, resultCode: Int, grant: ProjectionGrant?) {
            // Takes the intent that start launched for a result. Its request code sends the answer
            // back to the plugin's listener.
            val request = shadowOf(activity).nextStartedActivityForResult
            // A cancel carries no data, so grant is null and no intent is passed.
            binding.onActivityResult(request.requestCode, resultCode, grant?.intent())
            mainLooper.idle()
            println(">>> dialog for request ${request.requestCode} answered $resultCode; start: ${start.answer}")
        }

        // 0.2 s of a 440 Hz tone, 16-bit stereo at 44100 Hz, little-endian.
        val tone = ByteArray(8820 * 4)
        // 8820 frames is 0.2 s at 44100 Hz. Each frame has 4 bytes: 2 channels of 2 bytes each.
        for (frame in 0 until 8820) {
            val sample = (sin(2 * PI * 440 * frame / 44100) * 12000).toInt()
            // byte % 2 gives a shift of 0 and then 8, so each channel gets the low byte and then
            // the high byte. The same sample fills both channels: 12000 is 0x2EE0, which gives E0
            // 2E E0 2E.
            for (byte in 0 until 4) tone[frame * 4 + byte] = (sample shr (8 * (byte % 2))).toByte()
        }
        PlayedSound.play(tone)

        call("isSupported")
        call("isRecording")
        // The requested format matches the tone's, so the captured bytes can be compared to it as
        // they are.
        val start = call("start", mapOf("sampleRate" to 44100, "channels" to 2, "bitsPerSample" to 16))
        answerDialog(start, Activity.RESULT_OK, ProjectionGrant())
        val deadline = System.currentTimeMillis() + 5000
        // Waits at most 5 s for as many bytes as the tone has, idling the main looper so that work
        // posted there keeps running.
        while (pcm.size() < tone.size && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            mainLooper.idle()
        }
        println(">>> onPcmData: ${pcm.size()} bytes, equal to the tone: ${pcm.toByteArray().contentEquals(tone)}")
        println(">>> service started: ${application.nextStartedService?.component?.className}")
        call("isRecording")
        call("stop")
        println(">>> service stopped: ${application.nextStoppedService?.component?.className}")
        call("isRecording")
        call("dispose")
        // After dispose, pause is still expected to be answered as not implemented.
        call("pause")
        // Asks for a format beyond what capture supports, and the dialog for it is then cancelled.
        val cancelled = call("start", mapOf("sampleRate" to 96000, "channels" to 6, "bitsPerSample" to 24))
        answerDialog(cancelled, Activity.RESULT_CANCELED, null)
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(engine)
        println(">>> detached")
    }
}
