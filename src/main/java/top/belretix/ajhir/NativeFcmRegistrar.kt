/*
 * Registers this device's FCM token with the backend by POSTing it together with the session
 * cookie the WebView already holds, read through CookieManager. Each registration call increments
 * a generation counter. Attempts run on one background thread, and retries wait on the main looper
 * with growing delays, then are dropped once a newer registration has started. A 2xx response
 * stores the token and the time in the same SharedPreferences file that
 * AjhirFirebaseMessagingService uses.
 */
package top.belretix.ajhir

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * 通过现有 WebView 会话为当前设备注册 FCM token。
 *
 * 用 CookieManager 读取网页已登录 session。
 */
object NativeFcmRegistrar {
    private const val TAG = ""
    private const val KEY_LAST_REGISTERED = "fcm_registered_token"

    private fun normalizeOrigin(raw: String): String? {
        val u = raw.trim().trimEnd(*charArrayOf())
        if (u.isEmpty()) return null
        return if (u.contains("://")) u else "https://$u"
    }

    private fun parentOrigin(raw: String?): String? {
        val origin = raw?.let { normalizeOrigin(it) } ?: return null
        return try {
            val host = URL(origin).host ?: return null
            val parts = host.split('.')
            if (parts.size < 3) return null
            val parent = parts.takeLast(2).joinToString(".")
            "https://$parent"
        } catch (_: Exception) {
            null
        }
    }

    private const val KEY_LAST_REGISTERED_AT = "fcm_registered_at"
    /**
     * A single thread runs attempts one at a time, so two POSTs never overlap.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * The delay is indexed by attempt number, and the last entry repeats for every later attempt.
     */
    private val RETRY_DELAYS_MS = longArrayOf(2_000, 5_000, 15_000, 30_000, 60_000)
    /**
     * scheduleRetry gives up once attemptIndex reaches this value, so one generation makes at most
     * 13 attempts, indices 0 through 12.
     */
    private const val MAX_ATTEMPTS = 12
    /**
     * attempt, scheduleRetry and the delayed callback all compare their captured generation with
     * this value. A newer call therefore silently ends older retry chains.
     */
    private val retryGen = AtomicInteger(0)

    fun registerAsync(context: Context, fcmToken: String) {
        val token = fcmToken.trim()
        // A token shorter than 20 characters after trimming is ignored, and it does not cancel the
        // pending retries.
        if (token.length < 20) return
        val appCtx = context.applicationContext
        val gen = retryGen.incrementAndGet()
        io.execute { attempt(appCtx, token, attemptIndex = 0, generation = gen) }
    }

    fun registerCurrentIfPossible(context: Context) {
        val prefs = context.getSharedPreferences(AjhirFirebaseMessagingService.PREFS, Context.MODE_PRIVATE)
        val token = prefs.getString(AjhirFirebaseMessagingService.KEY_TOKEN, null)?.trim().orEmpty()
        if (token.length < 20) return
        registerAsync(context, token)
    }

    private const val API_ORIGIN = "https://api.app.example"
    private const val FRONTEND_ORIGIN = "https://web.app.example"
    private const val SESSION_COOKIE = "ajhir_session="

    private fun attempt(context: Context, token: String, attemptIndex: Int, generation: Int) {
        // A stale generation stops here, before any network work.
        if (generation != retryGen.get()) return
        try {
            // When the API origin is not set, the frontend URL is used instead. If both are blank,
            // the method returns with no request and no retry.
            val apiOrigin = normalizeOrigin(BuildConfig.API_ORIGIN)
                ?: normalizeOrigin(BuildConfig.FRONTEND_URL)
                ?: return
            val frontendOrigin = normalizeOrigin(BuildConfig.FRONTEND_URL) ?: apiOrigin

            CookieManager.getInstance().flush()
            val cookie = sessionCookieHeader(apiOrigin, frontendOrigin)
            // With no session yet, the user may still be logging in, so the attempt is retried
            // instead of dropped.
            if (cookie.isNullOrBlank()) {
                Log.w(TAG, "skip register: no session cookie yet (attempt=$attemptIndex)")
                scheduleRetry(context, token, attemptIndex, generation)
                return
            }

            val url = URL("$apiOrigin/api/devices/push/register")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cookie", cookie)
                setRequestProperty("Origin", frontendOrigin)
                setRequestProperty("Referer", "$frontendOrigin/")
                setRequestProperty("User-Agent", "ajhirAndroid-native-fcm/1.0")
            }
            val body = JSONObject()
                .put("token", token)
                .put("platform", "android")
                .toString()
            conn.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
                os.flush()
            }
            val code = conn.responseCode
            // The body is read from the input stream on 2xx and from the error stream otherwise. A
            // null stream gives an empty string.
            val respBody = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use {
                String(it.readBytes(), Charsets.UTF_8)
            }.orEmpty()
            conn.disconnect()

            // Success saves the token and the time, and returning here ends the retry chain.
            if (code in 200..299) {
                context.getSharedPreferences(AjhirFirebaseMessagingService.PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_LAST_REGISTERED, token)
                    .putLong(KEY_LAST_REGISTERED_AT, System.currentTimeMillis())
                    .apply()
                Log.i(TAG, "register ok")
                return
            }
            // Only the first 200 characters of the response body are logged.
            Log.w(TAG, "register failed http=$code body=${respBody.take(200)} (attempt=$attemptIndex)")

            // 仅在鉴权失败或服务端错误时重试
            if (code != 401 && code != 403 && code !in 500..599) return
            scheduleRetry(context, token, attemptIndex, generation)
        } catch (e: Exception) {
            // Any exception, such as a timeout, an I/O error or a bad URL, is retried the same way
            // as a 5xx.
            Log.w(TAG, "register error: ${e.message} (attempt=$attemptIndex)")
            scheduleRetry(context, token, attemptIndex, generation)
        }
    }

    private fun scheduleRetry(context: Context, token: String, attemptIndex: Int, generation: Int) {
        if (generation != retryGen.get()) return
        if (attemptIndex >= MAX_ATTEMPTS) {
            Log.w(TAG, "register gave up after $MAX_ATTEMPTS attempts")
            return
        }
        // For example, attemptIndex 2 waits 15 s, and attemptIndex 7 is clamped to index 4 and
        // waits 60 s.
        val delayMs = RETRY_DELAYS_MS[attemptIndex.coerceAtMost(RETRY_DELAYS_MS.lastIndex)]
        // The wait happens on the main looper, and the next attempt returns to the io thread. The
        // generation is checked again when the delay fires, because a newer registration may have
        // started during the wait.
        main.postDelayed(
            {
                if (generation != retryGen.get()) return@postDelayed
                io.execute { attempt(context, token, attemptIndex + 1, generation) }
            },
            delayMs,
        )
    }

    /** 按候选源依次查找 session cookie。 */
    private fun sessionCookieHeader(apiOrigin: String, frontendOrigin: String): String? {
        val cm = CookieManager.getInstance()
        // The linked set keeps the order API, frontend, then the two parent origins, and it drops
        // duplicates. The first origin whose cookie has a non-empty session wins.
        val urls = linkedSetOf(apiOrigin)
        if (frontendOrigin.isNotBlank()) urls.add(frontendOrigin)
        parentOrigin(apiOrigin)?.let { urls.add(it) }
        parentOrigin(frontendOrigin)?.let { urls.add(it) }

        for (url in urls) {
            val raw = cm.getCookie(url) ?: continue
            val sessionPair = extractSessionPair(raw)
            if (sessionPair != null) return sessionPair
        }
        return null
    }

    private fun extractSessionPair(header: String): String? {
        // Splits the header on ';' and matches the name without regard to case. It returns the
        // first non-empty value, rebuilt with the constant name. For example, "a=1; AJHIR_SESSION=
        // xyz" gives "ajhir_session=xyz".
        return header.split(';').firstNotNullOfOrNull { part ->
            val p = part.trim()
            if (p.startsWith(SESSION_COOKIE, ignoreCase = true)) {
                val value = p.substringAfter('=').trim()
                if (value.isNotEmpty()) "$SESSION_COOKIE$value" else null
            } else {
                null
            }
        }
    }
}
