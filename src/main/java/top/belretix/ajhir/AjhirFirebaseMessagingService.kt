/*
 * Turns Firebase Cloud Messaging events into system notifications for new messages. A new token is
 * saved to private preferences and then handed to NativeFcmRegistrar. Incoming messages are
 * skipped while MainActivity is in the foreground. Otherwise the message's data fields feed
 * showPushNotification, falling back to the notification block and then to fixed defaults. That
 * method derives one notification id and one PendingIntent from the list tag, so a later message
 * for the same list replaces the earlier one, and then refreshes the group summary through
 * NotificationBadge.
 */
package top.belretix.ajhir

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AjhirFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /** فایل SharedPreferences برای توکن FCM. */
        const val PREFS = "ajhir_fcm"
        /** کلید رشتهٔ توکن FCM. */
        const val KEY_TOKEN = "fcm_token"
    }

    override fun onCreate() {
        super.onCreate()
        ensureChannels()
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // commit writes synchronously, so the token is already stored before registration starts.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_TOKEN, token).commit()
        NativeFcmRegistrar.registerAsync(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        if (MainActivity.isInForeground()) return
        val data = message.data
        val title =
            data["title"]
                ?: message.notification?.title
                ?: getString(R.string.app_name)
        val body =
            data["body"]
                ?: message.notification?.body
                ?: "پیام جدید"
        // Example: listId "L7" alone gives both conversationId and listId "L7". conversationId
        // "C1" alone gives listId "C1". With neither, both are "ajhir-message", so all such
        // messages share one notification.
        val conversationId = data["conversationId"] ?: data["listId"] ?: "ajhir-message"
        val listId = data["listId"] ?: conversationId
        // A missing or non-numeric unreadCount becomes null, and the badge then falls back to
        // counting active notifications.
        val unreadHint = data["unreadCount"]?.toIntOrNull()
        showPushNotification(
            title = title,
            body = body,
            tag = listId,
            conversationId = conversationId,
            unreadHint = unreadHint,
        )
    }

    /**
     * Application.onCreate runs first in the same process, so this usually finds the channel
     * already created with its sound. Recreating it leaves those settings unchanged.
     */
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
            }
        mgr.createNotificationChannel(messages)
    }

    private fun showPushNotification(
        title: String,
        body: String,
        tag: String,
        conversationId: String,
        unreadHint: Int?,
    ) {
        // On Android 13 and later, without the notification permission the message is dropped
        // silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        ensureChannels()
        val open =
            Intent(this, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a service. SINGLE_TOP together with
                // CLEAR_TOP hands the intent to an existing MainActivity instead of stacking
                // another one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("open_conversation", conversationId)
            }
        // The request code is the tag's hash, so each list gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its conversation extra.
        val contentPi =
            PendingIntent.getActivity(
                this,
                tag.hashCode(),
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // Clears the sign bit so the id is never negative; for example, a hash of -5 becomes
        // 2147483643. A result of 0 is mapped to 1.
        val nid = (tag.hashCode() and 0x7fffffff).let { if (it == 0) 1 else it }
        // An unread hint of 0 or less becomes 1. Without a hint, the count is activeMessageCount
        // for this id plus one.
        val badgeCount =
            unreadHint?.coerceAtLeast(1)
                ?: (NotificationBadge.activeMessageCount(this, nid) + 1)
        val notification =
            NotificationCompat.Builder(this, "ajhir_messages")
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(contentPi)
                .setGroup("ajhir_messages_group")
                .setNumber(badgeCount)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build()
        NotificationManagerCompat.from(this).notify(nid, notification)
        NotificationBadge.postOrUpdateSummary(this, getString(R.string.app_name), contentPi)
    }
}
