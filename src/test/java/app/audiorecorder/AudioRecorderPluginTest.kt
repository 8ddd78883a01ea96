/*
 * Checks AudioRecorderPlugin end to end over the method channel "flutter_system_audio_recorder",
 * with a Robolectric activity acting as the host. Each test gets a new plugin, messenger and
 * grant, attached before it runs and detached from the engine after it. Dialogs are answered
 * through the activity binding, and results are checked through the replies, the PCM that reaches
 * the Dart side and the services that Robolectric records. The plugin's private audioRecord and
 * mediaProjection fields are also read by reflection.
 */
package app.audiorecorder

import android.app.Activity
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.os.Looper
import com.example.flutter_system_audio_recorder_android.AudioCaptureForegroundService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.Reply
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import systemstandins.AudioPolicyRegistration
import systemstandins.PlayedSound
import systemstandins.ProjectionGrant

@RunWith(RobolectricTestRunner::class)
class AudioRecorderPluginTest {
    private lateinit var activity: Activity
    private lateinit var binding: ActivityPluginBinding
    private lateinit var engine: FlutterPlugin.FlutterPluginBinding
    private val messenger = BinaryMessenger()
    private val pcm = ByteArrayOutputStream()
    /**
     * JUnit creates the class again for each test, so plugin, grant and pcm never carry state from
     * one test into the next.
     */
    private val plugin = AudioRecorderPlugin()
    private val grant = ProjectionGrant()
    private val service = AudioCaptureForegroundService::class.java.name

    @Before
    fun attach() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        binding = ActivityPluginBinding(activity)
        engine = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger)
        // Every call the plugin makes to Dart is appended as PCM bytes.
        messenger.setDartListener("flutter_system_audio_recorder") { pcm.write(it.arguments as ByteArray) }
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(binding)
        // Installed after attaching, before any test calls start, so that playback capture's audio
        // policy registration succeeds.
        AudioPolicyRegistration.install()
    }

    @After
    fun detach() = plugin.onDetachedFromEngine(engine)

    /**
     * Idles the main looper so that answers the plugin posts to the main thread are set before the
     * reply is returned.
     */
    private fun call(method: String, arguments: Any? = null): Reply {
        val reply = messenger.callPlatform("flutter_system_audio_recorder", MethodCall(method, arguments))
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    /**
     * The activity and binding are parameters so that a recreated activity can answer. 1001 is the
     * request code the plugin is expected to use.
     */
    private fun answerDialog(resultCode: Int, data: Intent?, activity: Activity = this.activity, binding: ActivityPluginBinding = this.binding) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1001, request.requestCode)
        binding.onActivityResult(request.requestCode, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The reply's answer is set only once the dialog has answered with OK and the grant's intent.
     */
    private fun startRecording(arguments: Any? = null): Reply =
        call("start", arguments).also { answerDialog(Activity.RESULT_OK, grant.intent()) }

    /**
     * Reads a private field of the plugin by name through reflection.
     */
    private fun field(name: String) = AudioRecorderPlugin::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(plugin)

    private fun record() = field("audioRecord") as AudioRecord?

    private fun assertFormat(sampleRate: Int, channels: Int, encoding: Int) {
        val record = record()!!
        // The three values are compared as one list, so a failure shows the whole format.
        assertEquals(listOf(sampleRate, channels, encoding), listOf(record.sampleRate, record.channelCount, record.audioFormat))
    }

    /**
     * Robolectric removes each service it returns here, so a second read gives the next one or
     * null.
     */
    private val startedService get() = shadowOf(activity.application).nextStartedService?.component?.className
    private val stoppedService get() = shadowOf(activity.application).nextStoppedService?.component?.className

    @Test
    fun answersSupportedAndUnknownMethods() {
        assertEquals("true", call("isSupported").answer)
        assertEquals("not implemented", call("pause").answer)
    }

    @Test
    fun grantedStartRecordsInTheDefaultFormatWithTheService() {
        assertEquals("true", startRecording().answer)
        assertEquals("true", call("isRecording").answer)
        assertEquals(service, startedService)
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record()!!.recordingState)
        // The default when start has no arguments: 16000 Hz, mono, 16-bit.
        assertFormat(16000, 1, AudioFormat.ENCODING_PCM_16BIT)
    }

    @Test
    fun formatIsHeldToWhatCaptureSupports() {
        // Values past the limits are brought down: 96000 Hz to 48000, 6 channels to 1, 24 bits to
        // 16.
        startRecording(mapOf("sampleRate" to 96000, "channels" to 6, "bitsPerSample" to 24))
        assertFormat(48000, 1, AudioFormat.ENCODING_PCM_16BIT)
        call("stop")
        // Values too low are raised: 4000 Hz to 8000. 2 channels and 8 bits are kept.
        startRecording(mapOf("sampleRate" to 4000, "channels" to 2, "bitsPerSample" to 8))
        assertFormat(8000, 2, AudioFormat.ENCODING_PCM_8BIT)
    }

    @Test
    fun playedSoundReachesDartAsPcmData() {
        // Each byte is its index times 7, wrapped, so any lost, repeated or reordered byte fails
        // the comparison.
        val sound = ByteArray(10000) { (it * 7).toByte() }
        PlayedSound.play(sound)
        startRecording()
        val deadline = System.currentTimeMillis() + 5000
        while (pcm.size() < sound.size && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertArrayEquals(sound, pcm.toByteArray())
    }

    @Test
    fun startWhileRecordingAnswersFalse() {
        startRecording()
        assertEquals("false", call("start").answer)
        // A second start while recording opens no second dialog.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun cancelAnswersFalseAndStartsNoService() {
        val reply = call("start")
        answerDialog(Activity.RESULT_CANCELED, null)
        assertEquals("false", reply.answer)
        assertNull(startedService)
    }

    @Test
    fun failedRecordCreationAnswersErrorAndEndsProjectionAndService() {
        // Robolectric's own audio service refuses the audio policy playback capture registers.
        AudioManager::class.java.getDeclaredField("sService").apply { isAccessible = true }.set(null, null)
        // Only the error code is compared, not the message. The service was started after the
        // grant and then stopped once the record failed.
        assertEquals("error ERROR", startRecording().answer?.substringBefore(":"))
        assertEquals(service, startedService)
        assertEquals(service, stoppedService)
        assertNull(field("mediaProjection"))
    }

    @Test
    fun stopEndsCaptureAndService() {
        startRecording()
        assertEquals("true", call("stop").answer)
        assertEquals("false", call("isRecording").answer)
        assertEquals(service, stoppedService)
        assertNull(record())
    }

    @Test
    fun disposeForgetsTheWaitingCall() {
        // dispose comes while start waits for the dialog. A later OK leaves that reply unanswered
        // and starts no service.
        val reply = call("start")
        assertEquals("true", call("dispose").answer)
        answerDialog(Activity.RESULT_OK, grant.intent())
        assertNull(reply.answer)
        assertNull(startedService)
    }

    @Test
    fun systemEndingTheProjectionStopsCapture() {
        startRecording()
        // Calls the stop callback that the plugin's projection registered. Idling then lets the
        // plugin handle it.
        grant.end()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("false", call("isRecording").answer)
        assertEquals(service, stoppedService)
        assertNull(record())
    }

    @Test
    fun detachingFromTheEngineStopsCaptureAndClearsTheHandler() {
        startRecording()
        plugin.onDetachedFromEngine(engine)
        assertNull(record())
        assertEquals(service, stoppedService)
        // With the handler cleared, the messenger answers any call itself as not implemented.
        assertEquals("not implemented", call("isRecording").answer)
    }

    @Test
    fun reattachedActivityAsksForCapture() {
        // The dialog's answer arrives through the recreated activity's binding, and start still
        // succeeds.
        plugin.onDetachedFromActivityForConfigChanges()
        val recreated = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recreatedBinding = ActivityPluginBinding(recreated)
        plugin.onReattachedToActivityForConfigChanges(recreatedBinding)
        val reply = call("start")
        answerDialog(Activity.RESULT_OK, grant.intent(), recreated, recreatedBinding)
        assertEquals("true", reply.answer)
    }
}
