/*
 * Routes WebView navigation and runs the page-load hooks for MainActivity. Links that start with
 * the base URL or use http or https stay inside the WebView, and any other scheme is handed to the
 * system as an ACTION_VIEW intent. After every finished load it runs, in a fixed order, a one-time
 * shell reload, session persistence, safe-area CSS, FCM token delivery and registration, splash
 * hiding and the pending-share notice.
 */
package top.belretix.ajhir

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class MainActivityWebViewClient(
    private val baseUrl: String,
    private val mainActivity: MainActivity,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request with no URL returns false, so the WebView loads it normally.
        val uri = request?.url ?: return false
        val url = uri.toString()
        if (url.startsWith(baseUrl) || url.startsWith("https://") || url.startsWith("http://")) {
            return false
        }
        // Any other scheme, for example tel: or mailto:, is opened by an external app. If no
        // activity can take it, the exception is dropped, and the method still returns true so the
        // WebView never tries to load it.
        try {
            mainActivity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
        }
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // This runs only while the flag is false. The callback sets the flag, so later page loads
        // skip the purge.
        if (!mainActivity.liveShellReloaded) {
            AndroidWebLiveShell.purgeStaleShellThenReload(
                webView = mainActivity.webView,
                pageUrl = url,
                fallbackBaseUrl = baseUrl,
                alreadyReloaded = mainActivity.liveShellReloaded,
            ) {
                mainActivity.liveShellReloaded = true
            }
        }
        mainActivity.persistWebSession()
        mainActivity.pushSafeAreaCssVars()
        // The token goes to the page only when one exists. Registration then rereads the stored
        // token itself.
        mainActivity.currentFcmToken()?.let { mainActivity.notifyWebFcmToken(it) }
        NativeFcmRegistrar.registerCurrentIfPossible(mainActivity)
        mainActivity.hideSplashWhenReady(url, baseUrl)
        mainActivity.notifyWebSharePending()
    }
}
