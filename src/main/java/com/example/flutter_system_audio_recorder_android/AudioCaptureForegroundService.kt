/*
 * Runs as a started, unbound service that shows one ongoing notification for as long as it lives.
 * Each start command posts the notification and moves the service to the foreground; onDestroy
 * takes it back out and removes the notification.
 */
package com.example.flutter_system_audio_recorder_android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Keeps the app in the foreground while system audio is captured, as a media projection requires.
 * AudioRecorderPlugin starts it once the user allowed the capture and stops it with the capture.
 */
class AudioCaptureForegroundService : Service() {

    companion object {
        /**
         * The same channel ID and notification ID are used on every start, so a second start
         * replaces the notification rather than adding another.
         */
        private const val CHANNEL_ID = "audio_capture"
        private const val NOTIFICATION_ID = 1
    }

    /**
     * Returning null refuses binding, so the service runs only through start and stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // From Android O a notification needs a channel. Creating a channel whose ID already
        // exists does not add a second one.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Audio capture", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        val notification = builder
            .setContentTitle("Recording system audio")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .build()
        // The three-argument startForeground exists only from Q, and there it declares the media
        // projection type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // If the system kills the process, the service is not recreated. The capture has to be
        // started again through the plugin.
        return START_NOT_STICKY
    }

    @Suppress("DEPRECATION")
    override fun onDestroy() {
        // true also removes the notification.
        stopForeground(true)
        super.onDestroy()
    }
}
