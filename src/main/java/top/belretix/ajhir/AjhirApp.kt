/*
 * Sets up the app's two notification channels when the process starts, before any activity or
 * service runs. The message channel and the call channel both use high importance, vibration and
 * launcher badges. Only the message channel gets the default notification sound. Before Android
 * 8.0 channels do not exist, so nothing is done.
 */
package top.belretix.ajhir

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.RingtoneManager
import android.os.Build

class AjhirApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ensureChannels()
    }

    private fun ensureChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        val messages =
            NotificationChannel(
                "ajhir_messages",
                "پیام‌ها",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "اعلان پیام‌های جدید"
                enableVibration(true)
                setShowBadge(true)
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    null,
                )
            }
        val calls =
            NotificationChannel(
                "ajhir_calls",
                "تماس‌ها",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "اعلان تماس صوتی و تصویری"
                enableVibration(true)
                setShowBadge(true)
            }
        // Creating a channel whose id already exists updates only its name and description, so the
        // sound and vibration set here keep their values on later launches.
        mgr.createNotificationChannel(messages)
        mgr.createNotificationChannel(calls)
    }
}
