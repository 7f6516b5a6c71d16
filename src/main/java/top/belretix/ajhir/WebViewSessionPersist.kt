/*
 * Keeps the WebView session cookie across restarts. persist reads the session value from
 * CookieManager and saves it as JSON in SharedPreferences, restore writes it back to every origin,
 * and clear expires it and drops the saved copy. All three take the origin list built by
 * cookieOrigins. Every path that changes cookies then flushes the cookie store, except a restore
 * with nothing saved.
 */
package top.belretix.ajhir

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URL

/** WebView 会话持久化：重启后恢复 ajhir_session。 */
object WebViewSessionPersist {
    private const val SESSION_NAME = "ajhir_session="
    private const val KEY_COOKIES_JSON = "cookies_by_url_v1"
    private const val PREFS = ""

    fun install(webView: WebView) {
        val manager = CookieManager.getInstance()
        manager.setAcceptCookie(true)
        // Third-party cookies are enabled for this WebView, so a session set by the API origin can
        // be sent while the frontend page is shown.
        manager.setAcceptThirdPartyCookies(webView, true)
    }

    fun cookieOrigins(frontendUrl: String, apiOrigin: String): List<String> {
        val out = linkedSetOf<String>()
        normalizeOrigin(frontendUrl)?.let { out.add(it) }
        normalizeOrigin(apiOrigin)?.let(out::add)
        parentOrigin(frontendUrl)?.let(out::add)
        parentOrigin(apiOrigin)?.let(out::add)
        return out.toList()
    }

    fun restore(context: Context, origins: List<String>) {
        val manager = CookieManager.getInstance()
        manager.setAcceptCookie(true)
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_COOKIES_JSON, null)
            ?: return
        try {
            val obj = JSONObject(json)
            val sessionValue = findSessionToken(obj) ?: return
            origins.forEach { url ->
                expireSessionCookie(manager, url)
                writeSessionCookie(manager, url, "$SESSION_NAME$sessionValue")
            }
        } catch (_: Exception) {
        }
        flush()
    }

    fun persist(context: Context, origins: List<String>) {
        val manager = CookieManager.getInstance()
        var token: String? = null
        // Takes the value after the first '=' from the first origin that holds a non-empty
        // session.
        for (url in origins) {
            val raw = manager.getCookie(url) ?: continue
            val sessionPair = extractSessionPair(raw) ?: continue
            token = sessionPair.substringAfter('=')
            break
        }
        // With no session found, the saved JSON is left untouched and only a flush happens. A
        // logged-out WebView therefore does not erase the stored copy; clear does that.
        if (token.isNullOrBlank()) {
            flush()
            return
        }
        val obj = JSONObject()
        // Every origin maps to the same pair. Rewriting the cookie also renews its one-year
        // Max-Age.
        origins.forEach {
            obj.put(it, "$SESSION_NAME$token")
            writeSessionCookie(manager, it, "$SESSION_NAME$token")
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_COOKIES_JSON, obj.toString())
            .apply()
        flush()
    }

    /** 登出：清除 WebView cookie 与纯端持久化，防止 restore 后仍视为已登录。 */
    @Throws(MalformedURLException::class)
    fun clear(context: Context, origins: List<String>) {
        val manager = CookieManager.getInstance()
        origins.forEach { expireSessionCookie(manager, it) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_COOKIES_JSON).apply()
        flush()
    }

    fun flush() {
        try {
            CookieManager.getInstance().flush()
        } catch (_: Exception) {
        }
    }

    /**
     * Deletes the host-only cookie, and also the cookie scoped to the parent domain when the host
     * has a parent. The value is empty and Max-Age is 0.
     */
    private fun expireSessionCookie(manager: CookieManager, url: String) {
        val base = url.trim()
        if (base.isEmpty()) return
        manager.setCookie(base, "$SESSION_NAME; Path=/; Max-Age=0")
        parentOrigin(base)?.let { parent ->
            val host = try { URL(base).host } catch (_: Exception) { null }
            if (host != null && host.contains('.')) {
                manager.setCookie(base, "$SESSION_NAME; Path=/; Domain=${URL(parent).host}; Max-Age=0")
            }
        }
    }

    private fun writeSessionCookie(manager: CookieManager, url: String, pair: String) {
        val base = url.trim()
        if (base.isEmpty()) return
        val attrs = pair.trim()
        if (!attrs.startsWith(SESSION_NAME, ignoreCase = true)) return
        // The host-only cookie is written first. Max-Age 31536000 seconds is 365 days, and
        // SameSite=None requires Secure.
        manager.setCookie(base, "$attrs; Path=/; Secure; SameSite=None; Max-Age=31536000")
        parentOrigin(base)?.let { parent ->
            val host = try { URL(parent).host } catch (_: Exception) { return }
            manager.setCookie(base, "$attrs; Path=/; Domain=$host; Secure; SameSite=None; Max-Age=31536000")
        }
    }

    /**
     * Returns the value of the first entry that has the session name and a non-empty value.
     */
    private fun findSessionToken(obj: JSONObject): String? {
        val keys = obj.keys()
        while (keys.hasNext()) {
            val raw = obj.optString(keys.next(), "").trim()
            if (raw.startsWith(SESSION_NAME, ignoreCase = true)) {
                val v = raw.substringAfter('=').trim()
                if (v.isNotEmpty()) return v
            }
        }
        return null
    }

    /**
     * Unlike the registrar's version, this keeps the pair as written and returns the last match.
     * For example, "ajhir_session=a; ajhir_session=b" gives "ajhir_session=b".
     */
    private fun extractSessionPair(header: String): String? =
        header.split(';').mapNotNull { part ->
            val p = part.trim()
            if (p.startsWith(SESSION_NAME, ignoreCase = true) && (p.substringAfter('=').trim().isNotEmpty())) {
                p
            } else {
                null
            }
        }.lastOrNull()

    private fun parentOrigin(raw: String?): String? {
        val origin = raw?.let { normalizeOrigin(it) } ?: return null
        return try {
            val host = URL(origin).host ?: return null
            val parts = host.split('.')
            if (parts.size < 3) return null
            "https://${parts.takeLast(2).joinToString(".")}"
        } catch (_: Exception) {
            null
        }
    }

    private fun normalizeOrigin(raw: String): String? {
        val value = raw.trim().trimEnd(*charArrayOf())
        if (value.isEmpty()) return null
        return if (value.contains("://")) value else "https://$value"
    }
}
