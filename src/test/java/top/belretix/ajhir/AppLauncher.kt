package top.belretix.ajhir

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does (AjhirApp, then MainActivity) and prints what the screen loaded. */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.webView)
        println("application: ${activity.application.javaClass.name}")
        println("screen loaded: ${web.lastLoadedUrl}")
        println("bridge AjhirNative: ${web.getJavascriptInterface("AjhirNative")?.javaClass?.name}")
        println("backend: ${BuildConfig.API_ORIGIN}")
    }
}
