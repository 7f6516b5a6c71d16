/*
 * Exposes native Android features to the page loaded in a WebView through @JavascriptInterface
 * methods. The page calls these on a WebView background thread. Anything that touches the activity
 * or UI is therefore moved to the main thread with runOnUiThread, while plain permission and state
 * checks answer directly. Calls that take a requestId return nothing themselves; the outcome is
 * reported later through resolve, which invokes window.__ajhirNativeResolve with the same id.
 * Pending shares come from ShareInbox, and readDeviceContacts builds a deduplicated list of phone
 * contacts.
 */
package top.belretix.ajhir

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.provider.ContactsContract
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.content.ContextCompat

import org.json.JSONArray
import org.json.JSONObject

class AjhirNativeBridge(
    private val activity: MainActivity,
    private val webView: WebView,
) {

    /**
     * Callable from any thread: evaluateJavascript must run on the WebView's thread, so the script
     * is posted. JSONObject.quote turns the id into a JS string literal, and the payload is JSON.
     * For example, id r1 with {"ok":false} yields
     * window.__ajhirNativeResolve&&window.__ajhirNativeResolve("r1",{"ok":false}). The && guard
     * drops the result if the page has not defined the handler.
     */
    fun resolve(requestId: String, payload: JSONObject) {
        webView.post {
            val js =
                "window.__ajhirNativeResolve&&window.__ajhirNativeResolve(" +
                    JSONObject.quote(requestId) + "," + payload.toString() + ")"
            webView.evaluateJavascript(js, null)
        }
    }

    @JavascriptInterface
    fun getPlatform(): String = "android"

    @JavascriptInterface
    fun hasNotificationPermission(): Boolean {
        // Before Android 13, posting notifications needs no runtime permission, so this reports
        // true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun hasContactsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun requestNotificationPermission(requestId: String) {
        activity.runOnUiThread {
            activity.requestNativeNotificationPermission(requestId)
        }
    }

    @JavascriptInterface
    fun requestContacts(requestId: String) {
        activity.runOnUiThread {
            activity.requestNativeContacts(requestId)
        }
    }

    /**
     * optString uses its default only for a missing key. So tag, icon, brandIcon and category also
     * turn blank values into defaults, while a blank title stays blank. Invalid JSON and any
     * exception from showMessageNotification are swallowed, and nothing is reported back.
     */
    @JavascriptInterface
    fun showNotification(payloadJson: String) {
        activity.runOnUiThread {
            try {
                val o = JSONObject(payloadJson)
                activity.showMessageNotification(
                    title = o.optString("title", activity.getString(R.string.app_name)),
                    body = o.optString("body", ""),
                    tag = o.optString("tag", "ajhir-message").ifBlank { "ajhir-message" },
                    icon = o.optString("icon", "").ifBlank { null },
                    brandIcon = o.optString("brandIcon", "").ifBlank { null },
                    category =
                        o.optString("category", "message").ifBlank { "message" },
                )
            } catch (_: Exception) {
                // ignore invalid payload
            }
        }
    }

    @JavascriptInterface
    fun cancelNotification(tag: String) {
        activity.runOnUiThread {
            // A blank tag maps to the same default as in showNotification, so it cancels
            // notifications that were shown without a tag.
            activity.cancelNotificationByTag(tag.ifBlank { "ajhir-message" })
        }
    }

    /**
     * A missing token is returned as an empty string.
     */
    @JavascriptInterface
    fun getFcmToken(): String = activity.currentFcmToken().orEmpty()

    @JavascriptInterface
    fun refreshFcmToken() {
        activity.runOnUiThread {
            activity.refreshFcmToken()
        }
    }

    @JavascriptInterface
    fun registerFcmWithBackend() {
        // Runs directly on the bridge thread rather than on the main thread.
        NativeFcmRegistrar.registerCurrentIfPossible(activity.applicationContext)
    }

    @JavascriptInterface
    fun requestMediaPermissions(requestId: String, payloadJson: String?) {
        activity.runOnUiThread {
            // Video is requested unless the payload explicitly sets video to false. A null, blank
            // or unparsable payload and a missing key all mean true.
            val video =
                try {
                    if (payloadJson.isNullOrBlank()) true
                    else JSONObject(payloadJson).optBoolean("video", true)
                } catch (_: Exception) {
                    true
                }
            activity.requestNativeMediaPermissions(requestId, video)
        }
    }

    @JavascriptInterface
    fun hasMicrophonePermission(): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun hasLocationPermission(): Boolean = activity.hasNativeLocationPermission()

    @JavascriptInterface
    fun requestLocationPermission(requestId: String) {
        activity.runOnUiThread {
            activity.requestNativeLocationPermission(requestId)
        }
    }

    @JavascriptInterface
    fun setSecureScreen(enabled: Boolean) {
        activity.runOnUiThread {
            activity.setSecureScreenEnabled(enabled)
        }
    }

    @JavascriptInterface
    fun isSecureScreen(): Boolean = activity.isSecureScreenEnabled()

    @JavascriptInterface
    fun hasBiometric(): Boolean = activity.hasBiometricHardware()

    @JavascriptInterface
    fun authenticateBiometric(requestId: String) {
        activity.runOnUiThread {
            activity.requestBiometricAuth(requestId)
        }
    }

    @JavascriptInterface
    fun saveToGallery(requestId: String, payloadJson: String) {
        activity.runOnUiThread {
            // A parse failure, or an exception thrown while starting the save, is reported as ok
            // false with the exception message, or GALLERY_SAVE_FAILED when the exception has
            // none. A missing url becomes an empty string.
            try {
                val o = JSONObject(payloadJson)
                activity.saveMediaToGallery(
                    requestId = requestId,
                    url = o.optString("url", ""),
                    mimeType = o.optString("mimeType", "image/jpeg"),
                    fileName = o.optString("fileName", "image"),
                )
            } catch (e: Exception) {
                resolve(
                    requestId,
                    JSONObject()
                        .put("ok", false)
                        .put("error", e.message ?: "GALLERY_SAVE_FAILED"),
                )
            }
        }
    }

    @JavascriptInterface
    fun openDocument(requestId: String, payloadJson: String) {
        activity.runOnUiThread {
            // Same error path as saveToGallery, with PDF defaults for type and file name and
            // OPEN_DOCUMENT_FAILED as the fallback error.
            try {
                val o = JSONObject(payloadJson)
                activity.openDocumentWithApps(
                    requestId = requestId,
                    url = o.optString("url", ""),
                    mimeType = o.optString("mimeType", "application/pdf"),
                    fileName = o.optString("fileName", "document.pdf"),
                )
            } catch (e: Exception) {
                resolve(
                    requestId,
                    JSONObject()
                        .put("ok", false)
                        .put("error", e.message ?: "OPEN_DOCUMENT_FAILED"),
                )
            }
        }
    }

    @JavascriptInterface
    fun startSmsOtpListener() {
        activity.runOnUiThread {
            activity.startSmsOtpListener()
        }
    }

    @JavascriptInterface
    fun stopSmsOtpListener() {
        activity.runOnUiThread {
            activity.stopSmsOtpListener()
        }
    }

    @JavascriptInterface
    fun peekPendingShare(): String {
        val share = ShareInbox.peek() ?: return ""
        return ShareInbox.toJson(share)
    }

    /** اشتراک در انتظار را برمی‌دارد و کش موقت آن را پاک می‌کند. */
    @JavascriptInterface
    fun consumePendingShare(): String {
        // Returns before clearing the cache when there is no share.
        val share = ShareInbox.consume() ?: return ""
        ShareIntentReader.clearCache(activity)
        return ShareInbox.toJson(share)
    }

    /**
     * Expects READ_CONTACTS to be granted already. Rows come sorted by display name, and columns 0
     * and 1 follow the projection order. A null cursor yields an empty array.
     */
    fun readDeviceContacts(): JSONArray {
        val out = JSONArray()
        val seen = HashSet<String>()
        val resolver = activity.contentResolver
        val projection =
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            )
        resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            null,
            null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0)?.trim().orEmpty()
                val phone = cursor.getString(1)?.trim().orEmpty()
                if (phone.isEmpty()) continue
                // Duplicates are found on digits and plus signs only. For example, "+98 912-345
                // 6789" and "+989123456789" both give the key +989123456789, so only the first in
                // name order is kept, with its phone as written. Keys shorter than eight
                // characters are skipped.
                val key = phone.replace(Regex("[^0-9+]"), "")
                if (key.length < 8 || !seen.add(key)) continue
                out.put(JSONObject().put("name", name).put("phone", phone))
                // Output is capped at 2000 entries, and the remaining rows are not read.
                if (out.length() >= 2000) break
            }
        }
        return out
    }

}
