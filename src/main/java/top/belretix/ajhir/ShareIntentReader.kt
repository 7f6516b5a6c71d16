package top.belretix.ajhir

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/** Reads ACTION_SEND / ACTION_SEND_MULTIPLE intents; shared streams are copied into a cache folder. */
object ShareIntentReader {
    private const val CACHE_DIR = "shared_in"

    fun read(context: Context, intent: Intent?): ShareInbox.Share? {
        val action = intent?.action
        val streams =
            when (action) {
                Intent.ACTION_SEND ->
                    listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
                Intent.ACTION_SEND_MULTIPLE ->
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
                else -> return null
            }
        val dir = File(context.cacheDir, CACHE_DIR).apply { mkdirs() }
        val files = streams.mapIndexedNotNull { i, uri -> copy(context, uri, File(dir, "$i")) }
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        if (text == null && files.isEmpty()) return null
        return ShareInbox.Share(text, intent.getStringExtra(Intent.EXTRA_SUBJECT), files)
    }

    fun clearCache(context: Context) {
        File(context.cacheDir, CACHE_DIR).deleteRecursively()
    }

    private fun copy(context: Context, uri: Uri, folder: File): ShareInbox.SharedFile? =
        try {
            val resolver = context.contentResolver
            val name =
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                } ?: uri.lastPathSegment ?: "file"
            val out = File(folder.apply { mkdirs() }, File(name).name)
            resolver.openInputStream(uri)!!.use { input -> out.outputStream().use { input.copyTo(it) } }
            ShareInbox.SharedFile(out.absolutePath, out.name, resolver.getType(uri), out.length())
        } catch (_: Exception) {
            null
        }
}
