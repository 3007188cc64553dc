/*
 * A started service that drives LocationSpoofer from intents. ACTION_START stores the extras'
 * coordinates, goes foreground with an ongoing notification and calls enableMockLocation.
 * ACTION_UPDATE stores new coordinates and calls setMockLocation. ACTION_STOP calls
 * disableMockLocation, drops foreground and stops the service. Binding is not offered, since
 * onBind returns null.
 */
package com.zallenia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

class MockLocationService : Service() {

    private var currentLat: Double = 0.0
    private var currentLng: Double = 0.0
    private var isRunning = false
    private lateinit var spoofer: LocationSpoofer

    companion object {
        const val ACTION_START = "com.zallenia.START"
        const val ACTION_UPDATE = "com.zallenia.UPDATE"
        const val ACTION_STOP = "com.zallenia.STOP"
        const val EXTRA_LAT = "latitude"
        const val EXTRA_LNG = "longitude"
        private const val CHANNEL_ID = "mock_location_channel"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_NAME = "Mock Location"
        private const val CHANNEL_DESC = "Ongoing notification when location spoofing is active"
    }

    override fun onCreate() {
        super.onCreate()
        // Runs once per service instance, so the channel exists before start builds the
        // notification that uses it.
        spoofer = LocationSpoofer(this)
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which START_STICKY restarts can deliver, or an unknown action does
        // nothing but still returns START_STICKY.
        when (intent?.action) {
            ACTION_START -> {
                // Missing extras fall back to 0.0 for that coordinate.
                currentLat = intent.getDoubleExtra(EXTRA_LAT, 0.0)
                currentLng = intent.getDoubleExtra(EXTRA_LNG, 0.0)
                start()
            }
            ACTION_UPDATE -> {
                currentLat = intent.getDoubleExtra(EXTRA_LAT, 0.0)
                currentLng = intent.getDoubleExtra(EXTRA_LNG, 0.0)
                // The notification is not rebuilt here, so its text keeps showing the coordinates
                // from ACTION_START.
                spoofer.setMockLocation(currentLat, currentLng)
            }
            ACTION_STOP -> stop()
        }
        return START_STICKY
    }

    private fun start() {
        // The notification text is built from the coordinates just stored by ACTION_START.
        startForeground(NOTIFICATION_ID, buildNotification())
        spoofer.enableMockLocation(currentLat, currentLng)
        isRunning = true
    }

    private fun stop() {
        spoofer.disableMockLocation()
        isRunning = false
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification off the screen.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        // Low importance shows the notification without sound, and creating a channel whose ID
        // already exists does not add a second one.
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = CHANNEL_DESC
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("GPS Spoofer Active")
            .setContentText("$currentLat, $currentLng")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
    }
}
