/*
 * Records the audio other apps play on Android 10 and later and streams it to Dart as raw PCM
 * chunks over one method channel. A "start" call checks the format, keeps the Flutter result and
 * asks the user for screen-capture consent. onActivityResult then starts a foreground service and
 * posts a main-thread task that builds a MediaProjection and an AudioRecord, answers the call and
 * starts a reader thread. That thread sends each chunk to the UI thread as "onPcmData" until the
 * volatile recording flag is cleared. stopCapture undoes these steps in order: it clears the flag,
 * stops the service, joins the thread, releases the recorder and stops the projection.
 */
package app.audiorecorder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.flutter_system_audio_recorder_android.AudioCaptureForegroundService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class AudioRecorderPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    private val TAG = "AudioRecorderPlugin"
    /**
     * Per-instance activity used to launch the consent intent; requestScreenCapture falls back to
     * the companion's currentActivity when this is null.
     */
    private var activity: Activity? = null
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    private var mediaProjection: MediaProjection? = null
    private var audioRecord: AudioRecord? = null
    /**
     * Volatile because the main thread writes it and the reader thread's loop reads it.
     */
    @Volatile private var recording = false
    private var recordingThread: Thread? = null

    /**
     * The Flutter result of the one "start" call that is waiting for consent; null when none
     * waits, and each path that answers it also clears it.
     */
    private var pendingResult: Result? = null
    /**
     * resultCode and resultData keep the consent outcome so the posted main-thread task can read
     * it after onActivityResult has returned.
     */
    private var resultCode: Int = 0
    private var resultData: Intent? = null

    // 音频格式配置
    private var sampleRate = 16000
    /**
     * These format fields are overwritten by requestScreenCapture and read by the posted task;
     * their defaults match the defaults "start" uses.
     */
    private var channelCount = 1
    private var bitsPerSample = 16

    companion object {
        /**
         * Tags this plugin's consent intent; onActivityResult returns false for any other code so
         * other listeners can take it.
         */
        private const val REQUEST_CODE = 1001
        /**
         * Shared by every instance of the plugin, unlike the activity field.
         */
        private var currentActivity: Activity? = null
    }

    /**
     * The channel name must match the one the Dart side uses; the application context is used for
     * service and system-service calls.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "flutter_system_audio_recorder")
        channel.setMethodCallHandler(this)
        context = binding.applicationContext
    }

    /**
     * stopCapture runs only while recording; the lines after it still stop a projection and
     * release a recorder that exist while the flag is false.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        if (recording) {
            stopCapture()
        }
        activity = null
        pendingResult = null
        mediaProjection?.stop()
        mediaProjection = null
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
        channel.setMethodCallHandler(null)
    }

    /**
     * "isRecording" returns the flag as it is; unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "start" -> startScreenAudioCapture(call, result)
            "stop" -> stop(result)
            "isRecording" -> result.success(recording)
            "isSupported" -> checkSupported(result)
            "dispose" -> dispose(result)
            else -> result.notImplemented()
        }
    }

    private fun checkSupported(result: Result) {
        // Playback capture through AudioPlaybackCaptureConfiguration needs API 29 (Q).
        val isAndroidVersionSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        result.success(isAndroidVersionSupported)
    }

    private fun startScreenAudioCapture(call: MethodCall, result: Result) {
        Log.d(TAG, "startScreenAudioCapture called")

        // A second start while recording answers false as a success, not as an error.
        if (recording) {
            Log.d(TAG, "Already recording")
            result.success(false)
            return
        }

        // 解析音频配置参数
        val args = call.arguments as? Map<String, Any>
        // The Number casts accept Dart ints or doubles, so 44100.0 becomes 44100; a missing or
        // non-numeric value takes the default.
        val inputSampleRate = (args?.get("sampleRate") as? Number)?.toInt() ?: 16000
        val inputChannels = (args?.get("channels") as? Number)?.toInt() ?: 1
        val inputBitsPerSample = (args?.get("bitsPerSample") as? Number)?.toInt() ?: 16

        // 验证参数
        val validSampleRate = inputSampleRate.coerceIn(8000, 48000)
        // The sample rate is clamped, so 96000 becomes 48000 and 4000 becomes 8000; channels other
        // than 1 or 2 become 1, and bit depths other than 8 or 16 become 16, so 24 becomes 16.
        val validChannels = if (inputChannels == 1 || inputChannels == 2) inputChannels else 1
        val validBitsPerSample = if (inputBitsPerSample == 8 || inputBitsPerSample == 16) inputBitsPerSample else 16

        Log.d(TAG, "Config: sampleRate=$validSampleRate, channels=$validChannels, bitsPerSample=$validBitsPerSample")

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.e(TAG, "Android version too low")
            result.error("UNSUPPORTED", "Android 10+ required for system audio capture", null)
            return
        }

        // The Flutter result is held until onActivityResult answers it. If the activity is null,
        // no intent is started and this result is answered with an error at once.
        pendingResult = result
        requestScreenCapture(validSampleRate, validChannels, validBitsPerSample)
    }

    /**
     * Answers true whether or not a capture was running.
     */
    private fun stop(result: Result) {
        stopCapture()
        result.success(true)
    }

    /**
     * Clears pendingResult, so a later consent result for an earlier start finds nothing to
     * answer.
     */
    private fun dispose(result: Result) {
        stopCapture()
        activity = null
        pendingResult = null
        result.success(true)
    }

    /**
     * Stores the checked format in fields, because the posted task in onActivityResult builds the
     * recorder from them.
     */
    private fun requestScreenCapture(sampleRate: Int, channelCount: Int, bitsPerSample: Int) {
        if (activity == null) {
            activity = currentActivity
        }
        this.sampleRate = sampleRate
        this.channelCount = channelCount
        this.bitsPerSample = bitsPerSample

        val mediaProjectionManager = context.getSystemService(
            Context.MEDIA_PROJECTION_SERVICE
        ) as MediaProjectionManager
        val intent = mediaProjectionManager.createScreenCaptureIntent()
        activity?.startActivityForResult(intent, REQUEST_CODE) ?: run {
            pendingResult?.error("ERROR", "No activity to ask for screen capture", null)
            pendingResult = null
        }
    }

    /**
     * Returns true for REQUEST_CODE in every case. Cancel or a non-OK code answers false; a failed
     * service start answers an error; otherwise the posted task answers.
     */
    private fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == REQUEST_CODE) {
            Log.d(TAG, "onActivityResult: resultCode=$resultCode, data=${data != null}")

            val result = pendingResult
            // No waiting result, for example after dispose, means the consent is consumed and
            // nothing else happens.
            if (result == null) {
                return true
            }

            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    // 首先启动前台服务
                    val serviceIntent = Intent(context, AudioCaptureForegroundService::class.java)
                    // startForegroundService exists from API 26 (O); older versions use
                    // startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent)
                    } else {
                        context.startService(serviceIntent)
                    }
                    Log.d(TAG, "Foreground service started")

                    // 保存 Intent 数据，在异步回调中使用
                    this.resultCode = resultCode
                    resultData = data

                    // 稍后在主线程启动 MediaProjection
                    // The projection is created on a later main-thread turn, after the foreground
                    // service start was requested; pendingResult is cleared first so a second post
                    // or a late stop cannot answer the same Flutter call twice.
                    Handler(Looper.getMainLooper()).post {
                        val pending = pendingResult ?: return@post
                        pendingResult = null
                        try {
                            val projectionData = resultData
                            if (projectionData == null) {
                                Log.e(TAG, "Projection data is null")
                                pending.error("ERROR", "Invalid projection data", null)
                                return@post
                            }
                            Log.d(TAG, "Creating MediaProjection...")
                            val mediaProjectionManager = context.getSystemService(
                                Context.MEDIA_PROJECTION_SERVICE
                            ) as MediaProjectionManager

                            // Built from the saved code and intent that the consent screen
                            // returned.
                            mediaProjection = mediaProjectionManager.getMediaProjection(
                                this.resultCode, projectionData
                            )
                            Log.d(TAG, "MediaProjection created")

                            // 注册 MediaProjection 回调
                            mediaProjection?.registerCallback(object : MediaProjection.Callback() {
                                // Runs on the main looper when the projection ends, and tears the
                                // capture down the same way "stop" does.
                                override fun onStop() {
                                    Log.d(TAG, "MediaProjection stopped")
                                    stopCapture()
                                }
                            }, Handler(Looper.getMainLooper()))

                            // 创建 AudioRecord
                            Log.d(TAG, "Creating AudioRecord...")
                            // createAudioRecord throws if the recorder cannot be initialized,
                            // which lands in the catch below.
                            createAudioRecord(sampleRate, channelCount, bitsPerSample)

                            // 开始录音
                            Log.d(TAG, "Starting audio capture...")
                            startCapture()
                            Log.d(TAG, "Recording started successfully")
                            pending.success(true)
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to start audio capture", e)
                            e.printStackTrace()
                            // Ends the projection and the service started for this capture.
                            stopCapture()
                            pending.error("ERROR", "Failed to start audio capture: ${e.message}", null)
                        }
                    }
                    // pendingResult is left set here on purpose, because the posted task takes and
                    // clears it.
                    return true
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start foreground service", e)
                    e.printStackTrace()
                    result.error("ERROR", "Failed to start audio capture: ${e.message}", null)
                }
            } else {
                Log.d(TAG, "User cancelled or result not OK")
                result.success(false)
            }
            // Reached after a cancel or a failed service start, once the result has been answered.
            pendingResult = null
            return true
        }
        return false
    }

    @Suppress("MissingPermission")
    private fun createAudioRecord(sampleRate: Int, channelCount: Int, bitsPerSample: Int) {
        // Without a projection no recorder is built and audioRecord is left unchanged.
        val mediaProjection = mediaProjection ?: return

        Log.d(TAG, "Creating AudioRecord with sampleRate=$sampleRate, channels=$channelCount, bitsPerSample=$bitsPerSample")

        try {
            // Only playback tagged USAGE_MEDIA or USAGE_GAME is captured.
            val config = AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .build()

            // 根据配置确定通道配置和音频格式
            val channelConfig = if (channelCount == 1) {
                // After validation channelCount is 1 or 2, so 2 gives stereo.
                AudioFormat.CHANNEL_IN_MONO
            } else {
                AudioFormat.CHANNEL_IN_STEREO
            }

            // After validation bitsPerSample is 8 or 16; any value other than 16 gives 8-bit PCM.
            val audioFormat = if (bitsPerSample == 16) {
                AudioFormat.ENCODING_PCM_16BIT
            } else {
                AudioFormat.ENCODING_PCM_8BIT
            }

            // 计算最小缓冲区大小
            val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
            Log.d(TAG, "minBufferSize: $minBufferSize")

            // The buffer is twice the platform minimum for this format; for scale, one second at
            // 16000 Hz mono 16-bit is 32000 bytes.
            audioRecord = AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(config)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(audioFormat)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .build()
                )
                .setBufferSizeInBytes(minBufferSize * 2)
                .build()

            Log.d(TAG, "AudioRecord state: ${audioRecord?.state}")

            // A recorder that fails to initialize is released and cleared before the exception, so
            // no half-built instance remains.
            if (audioRecord?.state == AudioRecord.STATE_INITIALIZED) {
                Log.d(TAG, "AudioRecord created successfully")
            } else {
                Log.e(TAG, "AudioRecord failed to initialize")
                audioRecord?.release()
                audioRecord = null
                throw UnsupportedOperationException("AudioRecord failed to initialize. Please ensure audio capture permission is granted in system settings.")
            }
        } catch (e: UnsupportedOperationException) {
            // Both catch blocks only log and then rethrow the same exception to the posted task.
            Log.e(TAG, "Audio capture not allowed: ${e.message}")
            Log.e(TAG, "Solution: Please enable audio capture in system settings:")
            Log.e(TAG, "  Settings -> Privacy -> Permissions Manager -> Audio capture")
            Log.e(TAG, "  Or run: adb shell am start com.android.settings/.SoundSettings")
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error creating AudioRecord", e)
            throw e
        }
    }

    /**
     * startRecording must succeed before the flag is set; if it throws, the exception goes up and
     * the thread is never started.
     */
    private fun startCapture() {
        try {
            audioRecord?.startRecording()
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
        // Set once startRecording succeeded and before the reader thread starts, whose loop
        // checks this flag.
        recording = true

        recordingThread = Thread {
            // Chunks are at most 4096 bytes; at 16000 Hz mono 16-bit that is 2048 samples, about
            // 128 ms of audio.
            val bufferSize = 4096
            val buffer = ByteArray(bufferSize)

            while (recording) {
                try {
                    // A null recorder gives 0; zero and negative error codes are skipped without
                    // sending anything.
                    val bytesRead = audioRecord?.read(buffer, 0, buffer.size) ?: 0
                    if (bytesRead > 0) {
                        // 创建副本以避免覆盖
                        val dataCopy = buffer.copyOf(bytesRead)
                        // 在主线程通知 Flutter
                        activity?.runOnUiThread {
                            // The copy is needed because the thread reuses buffer for the next
                            // read. The channel call is made on the UI thread, and chunks are
                            // dropped while no activity is attached.
                            sendPcmData(dataCopy)
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from read ends this thread's loop.
                    e.printStackTrace()
                    break
                }
            }
        }
        recordingThread?.start()
    }

    private fun sendPcmData(data: ByteArray) {
        channel.invokeMethod("onPcmData", data)
    }

    private fun stopCapture() {
        // Cleared first so the reader loop exits after its current read returns.
        recording = false
        
        // 停止前台服务
        try {
            val serviceIntent = Intent(context, AudioCaptureForegroundService::class.java)
            context.stopService(serviceIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        try {
            // Waits at most 1000 ms; if the thread has not ended by then, teardown goes on anyway.
            recordingThread?.join(1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        recordingThread = null

        // Each teardown step has its own try, so one failure does not skip releasing the recorder
        // or stopping the projection.
        try {
            audioRecord?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            audioRecord?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        audioRecord = null

        try {
            mediaProjection?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mediaProjection = null
    }

    /**
     * Sets both the shared and the per-instance activity and routes activity results to
     * onActivityResult.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        currentActivity = binding.activity
        activity = binding.activity
        binding.addActivityResultListener { requestCode, resultCode, data ->
            onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Only the instance field is cleared; currentActivity stays, so requestScreenCapture can fall
     * back to it during a configuration change.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * Clears both references, so a start made now answers an error at once.
     */
    override fun onDetachedFromActivity() {
        currentActivity = null
        activity = null
    }
}
