/*
 * Checks under Robolectric how push tokens reach the local Backend and how pushes and page
 * requests become notifications. It covers token registration with the session cookie, the
 * registrar waiting for that cookie and retrying by status code, grouped per-conversation
 * notifications that reopen their conversation, and the page's notification and permission calls.
 * Delayed retries only run when nextCall moves the paused main looper forward, while waitFor
 * covers work finished on other threads.
 */
package top.belretix.ajhir

import android.Manifest
import android.app.NotificationManager
import android.graphics.Bitmap
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private val fcmPrefs = app.getSharedPreferences(AjhirFirebaseMessagingService.PREFS, 0)

    @Before
    fun clean() {
        CookieManager.getInstance().removeAllCookies(null)
    }

    /** Runs due retries until the backend sees a call; null when none comes. */
    private fun nextCall(): String? {
        // Each round waits up to 100 ms of real time, then moves the main looper one simulated
        // minute ahead so delayed work falls due. Twenty rounds give about two seconds and twenty
        // simulated minutes, and anything later counts as no call.
        repeat(20) {
            Backend.calls.poll(100, TimeUnit.MILLISECONDS)?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        }
        return null
    }

    private fun push(conversationId: String) =
        RemoteMessage.Builder("ajhir").addData("title", "T").addData("conversationId", conversationId).build()

    @Test
    fun newTokenIsStoredAndRegistered() {
        Backend.reset()
        CookieManager.getInstance().setCookie(BuildConfig.API_ORIGIN, "ajhir_session=s7")
        Robolectric.buildService(AjhirFirebaseMessagingService::class.java).create().get().onNewToken(TOKEN)
        val call = nextCall()!!
        assertTrue(call, call.startsWith("ajhir_session=s7 ") && call.contains("\"platform\":\"android\""))
        val bridge = bridgeOf(start())
        // A fresh activity's bridge reports the token, so onNewToken kept it as well as sending
        // it.
        assertEquals(TOKEN, bridge.getFcmToken())
        bridge.refreshFcmToken()
        bridge.registerFcmWithBackend()
        assertNotNull(nextCall())
    }

    @Test
    fun registrarWaitsForSessionCookieThenRecordsTheToken() {
        Backend.reset()
        NativeFcmRegistrar.registerAsync(app, TOKEN)
        // This poll does not move the looper; without the session cookie nothing reaches the
        // backend in half a second.
        assertNull(Backend.calls.poll(500, TimeUnit.MILLISECONDS))
        CookieManager.getInstance().setCookie(BuildConfig.API_ORIGIN, "ajhir_session=r1")
        assertNotNull(nextCall())
        // The token is recorded after the call completes, so it is polled rather than read once.
        assertTrue(waitFor { fcmPrefs.getString("fcm_registered_token", null) == TOKEN })
    }

    @Test
    fun registrarRetriesUnauthorizedButNotBadRequest() {
        CookieManager.getInstance().setCookie(BuildConfig.API_ORIGIN, "ajhir_session=r2")
        Backend.reset(401)
        NativeFcmRegistrar.registerAsync(app, TOKEN)
        // After a 401 a second call, the retry, arrives within nextCall's simulated minutes. After
        // a 400 the second nextCall sees nothing across its twenty minutes.
        assertNotNull(nextCall())
        assertNotNull(nextCall())
        Backend.reset(400)
        NativeFcmRegistrar.registerAsync(app, TOKEN)
        assertNotNull(nextCall())
        assertNull(nextCall())
    }

    @Test
    fun pushShowsOneNotificationPerTagWithBadgeAndSummary() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Resuming then pausing the activity leaves the app in the background when the pushes
        // arrive.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        val service = Robolectric.buildService(AjhirFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(push("c8"))
        service.onMessageReceived(push("c8"))
        service.onMessageReceived(push("c9"))
        val active = notifications.activeNotifications
        // Three pushes for two conversations give the summary with id 0 and one notification per
        // conversation, keyed by conversationId.hashCode(). The summary's number is 2, one per
        // conversation, while c8 keeps number 1 because its second push reposts the same id.
        assertEquals(3, active.size)
        assertEquals(2, active.single { it.id == 0 }.notification.number)
        val c8 = active.single { it.id == "c8".hashCode() }.notification
        assertEquals(1, c8.number)
        val tap = shadowOf(c8.contentIntent)
        // The intent saved in c8's PendingIntent launches a new activity, as a tap would.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap.savedIntent).setup().get()
        service.onMessageReceived(push("c10"))
        assertEquals(3, notifications.activeNotifications.size)
        // The tapped conversation reaches the page as an openConversation event once loading
        // finishes.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, BuildConfig.FRONTEND_URL)
        assertEquals("c8", eventOf(activity, "openConversation").getString("conversationId"))
    }

    @Test
    fun pageShowsAndCancelsNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val icon = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        val bridge = bridgeOf(start())
        bridge.showNotification("""{"title":"Call","tag":"t9","category":"call","icon":"$icon"}""")
        // The summary with id 0 may be posted as well, so the shown notification is the one with
        // another id. The call category puts it on the calls channel.
        val shown = notifications.activeNotifications.single { it.id != 0 }
        assertEquals("ajhir_calls", shown.notification.channelId)
        // The data-URL icon is applied after posting, so the large icon is polled for.
        assertTrue(waitFor { notifications.activeNotifications.any { it.notification.getLargeIcon() != null } })
        bridge.cancelNotification("t9")
        assertEquals(0, notifications.activeNotifications.size)
    }

    @Test
    fun notificationPermissionIsAskedAndAnswered() {
        val activity = start()
        val bridge = bridgeOf(activity)
        bridge.requestNotificationPermission("n10")
        answerPermissions(activity, Manifest.permission.POST_NOTIFICATIONS)
        // The permission answer reaches the page as the resolution of request n10.
        assertTrue(answerOf(activity, "n10").getBoolean("ok"))
        assertTrue(bridge.hasNotificationPermission())
    }
}
