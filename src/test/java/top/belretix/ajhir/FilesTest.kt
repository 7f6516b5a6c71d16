package top.belretix.ajhir

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val app = RuntimeEnvironment.getApplication()

    /** FileProvider caches its roots, but each test has a new cache folder. */
    @Before
    fun forgetFileProviderRoots() {
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @Test
    fun savesToGalleryOrSaysWhyNot() {
        val activity = start()
        val bridge = bridgeOf(activity)
        bridge.saveToGallery("g1", """{"url":"data:image/png;base64,AQID","mimeType":"image/png","fileName":"a.png"}""")
        val uri = Uri.parse(answerOf(activity, "g1").getString("uri"))
        assertTrue(uri.toString().startsWith("content://media/"))
        assertEquals(listOf<Byte>(1, 2, 3), app.contentResolver.openInputStream(uri)!!.use { it.readBytes().toList() })
        bridge.saveToGallery("g2", """{"url":""}""")
        assertEquals("EMPTY_URL", answerOf(activity, "g2").getString("error"))
    }

    @Test
    fun opensDocumentInAnotherApp() {
        val activity = start()
        val bridge = bridgeOf(activity)
        val payload = """{"url":"data:application/pdf,%25PDF","mimeType":"application/pdf","fileName":"a.pdf"}"""
        bridge.openDocument("d1", payload)
        assertEquals("NO_APP", answerOf(activity, "d1").getString("error"))
        val viewer = ComponentName("org.viewer", "org.viewer.View")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            viewer,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("application/pdf")
            },
        )
        bridge.openDocument("d2", payload)
        assertTrue(answerOf(activity, "d2").getBoolean("ok"))
        val view = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content://top.belretix.ajhir.fileprovider/documents/a.pdf", view.dataString)
        assertEquals("%PDF", app.contentResolver.openInputStream(view.data!!)!!.use { it.reader().readText() })
    }

    @Test
    fun sharedTextAndFilesReachThePage() {
        val file = File(app.cacheDir, "documents/note.txt").apply { parentFile!!.mkdirs(); writeText("hi") }
        val stream = FileProvider.getUriForFile(app, "top.belretix.ajhir.fileprovider", file)
        val share =
            Intent(Intent.ACTION_SEND_MULTIPLE)
                .putExtra(Intent.EXTRA_TEXT, "look")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(stream))
        val activity = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, BuildConfig.FRONTEND_URL)
        eventOf(activity, "sharePending")
        val bridge = bridgeOf(activity)
        assertTrue(bridge.peekPendingShare().contains("\"text\":\"look\""))
        val consumed = bridge.consumePendingShare()
        assertTrue(consumed.contains("\"name\":\"note.txt\"") && consumed.contains("\"size\":2"))
        assertEquals("", bridge.peekPendingShare())
        assertFalse(File(app.cacheDir, "shared_in").exists())
    }
}
