/*
 * Checks that a single start command puts AudioCaptureForegroundService in the foreground with a
 * notification, and that destroying the service takes it out of the foreground.
 */
package com.example.flutter_system_audio_recorder_android

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioCaptureForegroundServiceTest {

    @Test
    fun runsInTheForegroundUntilDestroyed() {
        // Flags 0 and start ID 1 make one ordinary first start.
        val controller = Robolectric.buildService(AudioCaptureForegroundService::class.java).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertNotNull(service.lastForegroundNotification)
        assertFalse(service.isForegroundStopped)
        controller.destroy()
        assertTrue(service.isForegroundStopped)
    }
}
