/*
 * Checks under Robolectric how MainActivity sets up its WebView and what its client does. It
 * covers notification channels, which links leave the app, and the work done when a page finishes:
 * a stored flag, inset CSS, hiding the second view, the token event, backend registration and the
 * cookie copy. It also covers session cookies across restarts and logout, and the secure-screen
 * flag.
 */
package top.belretix.ajhir

import android.app.NotificationManager
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cookies = CookieManager.getInstance()

    @Before
    fun clean() {
        // These tests check which session survives, so each starts with no cookies.
        cookies.removeAllCookies(null)
    }

    /**
     * The dynamic proxy answers every WebResourceRequest method with the parsed Uri, so only
     * getUrl works. Any method with another return type would throw a ClassCastException.
     */
    private fun request(url: String) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ ->
            Uri.parse(url)
        } as WebResourceRequest

    @Test
    fun channelsExistAfterStart() {
        // No activity is built here, so both channels already exist from application startup.
        val mgr = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(mgr.getNotificationChannel("ajhir_messages").sound)
        assertNotNull(mgr.getNotificationChannel("ajhir_calls"))
    }

    @Test
    fun screenLoadsFrontendWithBridge() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val web = shadowOf(activity.webView)
        assertEquals(BuildConfig.FRONTEND_URL, web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("AjhirNative") is AjhirNativeBridge)
        assertTrue(activity.webView.settings.javaScriptEnabled && activity.webView.settings.domStorageEnabled)
        assertTrue(web.webViewClient is MainActivityWebViewClient)
        assertTrue(web.didClearCacheIncludeDiskFiles())
        // The flag is true once setup has resumed the activity.
        assertTrue(MainActivity.isInForeground())
        controller.pause()
        assertFalse(MainActivity.isInForeground())
    }

    @Test
    fun linksStayOrOpenAnotherApp() {
        val activity = start()
        val client = shadowOf(activity.webView).webViewClient
        // Returning false lets the WebView load an https link to another site itself. A tel: link
        // is handed to another app as an activity intent.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://elsewhere.example/a")))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:123")))
        assertEquals("tel:123", shadowOf(activity).nextStartedActivity.dataString)
        // With checkActivities on, starting an intent no app handles throws
        // ActivityNotFoundException. The client still reports unknown:x as handled.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("unknown:x")))
    }

    @Test
    fun pageFinishedDoesItsWork() {
        Backend.reset()
        // The token stored here is what the page-finished step sends to the page and to the
        // backend.
        app.getSharedPreferences(AjhirFirebaseMessagingService.PREFS, 0).edit()
            .putString(AjhirFirebaseMessagingService.KEY_TOKEN, TOKEN).commit()
        cookies.setCookie(BuildConfig.FRONTEND_URL, "ajhir_session=s4")
        val activity = start()
        val web = shadowOf(activity.webView)
        web.webViewClient.onPageFinished(activity.webView, BuildConfig.FRONTEND_URL)
        assertTrue(app.getSharedPreferences("ajhir_webview_live", 0).getBoolean("sw_unregistered_v2", false))
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.contains("s.setProperty('--ajhir-safe-bottom','0.0px')"))
        // The view after the WebView in its parent is hidden once the page has loaded.
        assertEquals(View.GONE, (activity.webView.parent as android.view.ViewGroup).getChildAt(1).visibility)
        assertEquals(TOKEN, eventOf(activity, "fcmToken").getString("token"))
        val call = Backend.calls.poll(10, TimeUnit.SECONDS)
        assertTrue(call, call.startsWith("ajhir_session=s4 ") && call.contains(TOKEN))
        // The session set for the frontend is also found under the https form of the API origin.
        assertTrue(cookies.getCookie(BuildConfig.API_ORIGIN.replace("http:", "https:")).contains("ajhir_session=s4"))
    }

    @Test
    fun sessionSurvivesRestartAndLogoutForgetsIt() {
        val activity = start()
        cookies.setCookie(BuildConfig.FRONTEND_URL, "ajhir_session=s5")
        // Saved cookies let the next start restore s5 after the store is emptied.
        activity.persistWebSession()
        cookies.removeAllCookies(null)
        start()
        assertTrue(cookies.getCookie(BuildConfig.FRONTEND_URL).contains("ajhir_session=s5"))
        val origins = WebViewSessionPersist.cookieOrigins(BuildConfig.FRONTEND_URL, BuildConfig.API_ORIGIN)
        // Clearing with both origins removes the live cookie and the saved copy, so a later start
        // restores nothing.
        WebViewSessionPersist.clear(activity, origins)
        assertFalse(cookies.getCookie(BuildConfig.FRONTEND_URL).orEmpty().contains("s5"))
        start()
        assertFalse(cookies.getCookie(BuildConfig.FRONTEND_URL).orEmpty().contains("s5"))
    }

    @Test
    fun secureScreenOnAndOff() {
        val activity = start()
        val bridge = bridgeOf(activity)
        bridge.setSecureScreen(true)
        assertTrue(bridge.isSecureScreen())
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        bridge.setSecureScreen(false)
        assertFalse(bridge.isSecureScreen())
    }

    @Test
    fun platformIsAndroid() {
        assertEquals("android", bridgeOf(start()).getPlatform())
    }
}
