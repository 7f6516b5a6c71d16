package top.belretix.ajhir

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** The message group's summary and the count of active message notifications. */
object NotificationBadge {
    const val GROUP = "ajhir_messages_group"

    /** Message ids are never 0 (a tag hash of 0 is remapped to 1), so 0 is free for the summary. */
    private const val SUMMARY_ID = 0

    /** Active notifications of the message group, leaving out nid and the summary. */
    fun activeMessageCount(context: Context, nid: Int): Int {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return 0
        return mgr.activeNotifications.count {
            it.id != nid && it.id != SUMMARY_ID && it.notification.group == GROUP &&
                it.notification.flags and Notification.FLAG_GROUP_SUMMARY == 0
        }
    }

    /** Posts or updates the group summary; removes it once no message is left. */
    fun postOrUpdateSummary(context: Context, title: String, contentPi: PendingIntent) {
        val mgr = NotificationManagerCompat.from(context)
        val count = activeMessageCount(context, SUMMARY_ID)
        if (count == 0) {
            mgr.cancel(SUMMARY_ID)
            return
        }
        val summary =
            NotificationCompat.Builder(context, "ajhir_messages")
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setContentIntent(contentPi)
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setNumber(count)
                .setAutoCancel(true)
                .build()
        mgr.notify(SUMMARY_ID, summary)
    }
}
