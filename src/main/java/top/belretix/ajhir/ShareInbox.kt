package top.belretix.ajhir

import org.json.JSONArray
import org.json.JSONObject

/** Holds the one share that reached the app and waits for the page to take it. */
object ShareInbox {
    data class SharedFile(val path: String, val name: String, val mimeType: String?, val size: Long)

    data class Share(val text: String?, val subject: String?, val files: List<SharedFile>)

    @Volatile
    private var pending: Share? = null

    fun put(share: Share) {
        pending = share
    }

    fun peek(): Share? = pending

    @Synchronized
    fun consume(): Share? = pending.also { pending = null }

    fun toJson(share: Share): String {
        val files = JSONArray()
        share.files.forEach {
            files.put(
                JSONObject()
                    .put("path", it.path)
                    .put("name", it.name)
                    .put("mimeType", it.mimeType)
                    .put("size", it.size),
            )
        }
        return JSONObject()
            .put("text", share.text)
            .put("subject", share.subject)
            .put("files", files)
            .toString()
    }
}
