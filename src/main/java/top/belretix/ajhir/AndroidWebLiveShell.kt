/*
 * Helpers for a WebView that always loads the page fresh: a no-cache load mode, a full cache wipe,
 * and a one-time removal of registered service workers, remembered in private preferences.
 */
package top.belretix.ajhir

import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView

object AndroidWebLiveShell {
    private const val PREFS = "ajhir_webview_live"
    private const val KEY_SW_MIGRATED = "sw_unregistered_v2"

    /**
     * Unregisters, in the background, every service worker registered for the page's origin.
     * Errors are swallowed, and the outer function returns true at once without waiting.
     */
    private const val PURGE_SW_ONLY_JS = """
(function(){
  (async function(){
    try {
      if ('serviceWorker' in navigator) {
        var regs = await navigator.serviceWorker.getRegistrations();
        for (var i = 0; i < regs.length; i++) { await regs[i].unregister(); }
      }
    } catch (e) {}
  })();
  return true;
})()
"""

    fun applyNoCacheSettings(settings: WebSettings) {
        // LOAD_NO_CACHE fetches from the network and never serves the HTTP cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    fun clearHttpCache(webView: WebView) {
        // true clears the disk files too, not only the in-memory cache.
        webView.clearCache(true)
    }

    fun purgeStaleShellThenReload(
        webView: WebView,
        pageUrl: String?,
        fallbackBaseUrl: String,
        alreadyReloaded: Boolean,
        onMarkReloaded: () -> Unit,
    ): Boolean {
        // When already reloaded, returns without calling onMarkReloaded. Otherwise the callback
        // runs on each call, and the method returns false on every path.
        if (alreadyReloaded) return false
        onMarkReloaded()
        val prefs = webView.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val needsMigration = !prefs.getBoolean(KEY_SW_MIGRATED, false)
        if (needsMigration) {
            // service workerهای قدیمی یک بار حذف می‌شوند
            webView.evaluateJavascript(PURGE_SW_ONLY_JS, null)
            // The flag is saved once the script is sent, not after it finishes, so the purge runs
            // at most once while these preferences exist.
            prefs.edit().putBoolean(KEY_SW_MIGRATED, true).apply()
        }
        return false
    }
}
