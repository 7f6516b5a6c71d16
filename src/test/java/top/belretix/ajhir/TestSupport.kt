/*
 * Helpers shared by the tests: a local HTTP server that records register calls, and access to a
 * started MainActivity and its bridge. They also read what the page was last told through
 * evaluated JavaScript, poll for background work, and answer permission requests.
 */
package top.belretix.ajhir

import android.content.pm.PackageManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue

/** The backend at ajhir.apiOrigin for tests: records each register call as "cookie body". */
object Backend {
    val calls = LinkedBlockingQueue<String>()

    @Volatile
    var code = 200

    init {
        // The server starts on first use, once per JVM, at the port of API_ORIGIN, which must name
        // a port because URL.port is otherwise -1. Tests share it, hence reset.
        HttpServer.create(InetSocketAddress("127.0.0.1", URL(BuildConfig.API_ORIGIN).port), 0).apply {
            createContext("/api/devices/push/register") { ex ->
                calls.add("${ex.requestHeaders.getFirst("Cookie")} ${String(ex.requestBody.readBytes())}")
                // Length -1 sends the status with no body. A request without a Cookie header is
                // recorded starting with "null".
                ex.sendResponseHeaders(code, -1)
                ex.close()
            }
            start()
        }
    }

    fun reset(answer: Int = 200) {
        calls.clear()
        code = answer
    }
}

const val TOKEN = "token-0123456789-abcdefghij"

fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun bridgeOf(activity: MainActivity) =
    shadowOf(activity.webView).getJavascriptInterface("AjhirNative") as AjhirNativeBridge

/** Waits for the page's last script to start with head; gives its JSON argument. */
fun pageCall(activity: MainActivity, head: String): JSONObject {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(activity.webView).lastEvaluatedJavascript.orEmpty()
        // For a script head + {"token":"x"} + ")", this yields {"token":"x"}. Each of 100 rounds
        // runs the main looper and sleeps 50 ms, about five seconds in all.
        if (js.startsWith(head)) return JSONObject(js.removePrefix(head).removeSuffix(")"))
        Thread.sleep(50)
    }
    throw AssertionError("no page call $head")
}

fun answerOf(activity: MainActivity, requestId: String) =
    pageCall(activity, "window.__ajhirNativeResolve&&window.__ajhirNativeResolve(\"$requestId\",")

fun eventOf(activity: MainActivity, name: String) =
    pageCall(activity, "window.__ajhirNativeEvent&&window.__ajhirNativeEvent(\"$name\",")

/** Polls a condition that background work makes true, for up to two seconds. */
fun waitFor(condition: () -> Boolean): Boolean {
    // The main looper is not run here, so only other threads can make the condition true.
    repeat(100) { if (condition()) return true else Thread.sleep(20) }
    return condition()
}

/** Answers the activity's last permission request as Android would, granting the given permissions. */
fun answerPermissions(activity: MainActivity, vararg grant: String) {
    val request = shadowOf(activity).lastRequestedPermission
    // Activity clears this field only when the framework dispatches a result. Calling
    // onRequestPermissionsResult directly skips that, so it is reset to let later requests
    // through.
    ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*grant)
    val results = request.requestedPermissions.map { if (it in grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
}
