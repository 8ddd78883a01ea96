// Stand-in for the sound other apps play, as playback capture hears it: the given bytes once, after
// which nothing more comes. It takes the place of Robolectric's ShadowAudioRecord (set in
// robolectric.properties), which sizes buffers without their channels, so that the stereo record
// playback capture builds refuses 44100 Hz, and refuses 8-bit audio.
package systemstandins

import android.media.AudioFormat
import android.media.AudioRecord
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AudioRecord::class)
class PlayedSound {
    companion object {
        private var sound = ByteArray(0)
        private var position = 0

        fun play(bytes: ByteArray) {
            sound = bytes
            position = 0
        }

        /** A quarter second of frames, as the device's minimum. */
        @JvmStatic
        @Implementation
        fun native_get_min_buff_size(sampleRate: Int, channelCount: Int, audioFormat: Int): Int {
            val bytesPerSample = when (audioFormat) {
                AudioFormat.ENCODING_PCM_8BIT -> 1
                AudioFormat.ENCODING_PCM_FLOAT -> 4
                else -> 2
            }
            return sampleRate / 4 * channelCount * bytesPerSample
        }
    }

    @Implementation
    fun native_read_in_byte_array(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val count = minOf(sizeInBytes, sound.size - position)
        System.arraycopy(sound, position, audioData, offsetInBytes, count)
        position += count
        // A blocking read waits while nothing plays.
        if (count == 0 && isBlocking) Thread.sleep(5)
        return count
    }
}
