package top.belretix.ajhir

import android.Manifest
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Telephony
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun contactsAfterPermissionOrRefused() {
        val cursor = RoboCursor()
        cursor.setColumnNames(listOf(Phone.DISPLAY_NAME, Phone.NUMBER))
        cursor.setResults(arrayOf(arrayOf<Any>("Sara", "+98 912-345 6789"), arrayOf<Any>("Short", "123")))
        shadowOf(app.contentResolver).setCursor(Phone.CONTENT_URI, cursor)
        val activity = start()
        val bridge = bridgeOf(activity)
        bridge.requestContacts("c1")
        answerPermissions(activity)
        assertFalse(answerOf(activity, "c1").getBoolean("ok"))
        bridge.requestContacts("c2")
        answerPermissions(activity, Manifest.permission.READ_CONTACTS)
        val contacts = answerOf(activity, "c2").getJSONArray("contacts")
        assertEquals(1, contacts.length())
        assertEquals("Sara", contacts.getJSONObject(0).getString("name"))
    }

    @Test
    fun mediaPermissionsSayWhatIsGranted() {
        val activity = start()
        bridgeOf(activity).requestMediaPermissions("m1", """{"video":true}""")
        answerPermissions(activity, Manifest.permission.RECORD_AUDIO)
        val answer = answerOf(activity, "m1")
        assertFalse(answer.getBoolean("ok"))
        assertTrue(answer.getBoolean("microphone"))
        assertFalse(answer.getBoolean("camera"))
    }

    @Test
    fun coarseLocationIsEnough() {
        val activity = start()
        val bridge = bridgeOf(activity)
        assertFalse(bridge.hasLocationPermission())
        bridge.requestLocationPermission("l1")
        answerPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(answerOf(activity, "l1").getBoolean("ok"))
        assertTrue(bridge.hasLocationPermission())
    }

    @Test
    fun biometricAuthenticatesOrSaysWhyNot() {
        val activity = start()
        val bridge = bridgeOf(activity)
        assertTrue(bridge.hasBiometric())
        bridge.authenticateBiometric("b1")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertTrue(answerOf(activity, "b1").getBoolean("ok"))
        bridge.authenticateBiometric("b2")
        ShadowBiometricPrompt.cancelCurrentSession()
        assertFalse(answerOf(activity, "b2").getBoolean("ok"))
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(false)
        bridge.authenticateBiometric("b3")
        assertEquals("BIOMETRIC_UNAVAILABLE", answerOf(activity, "b3").getString("error"))
    }

    @Test
    fun smsCodeReachesThePageWhileListening() {
        val activity = start()
        val bridge = bridgeOf(activity)
        // A GSM SMS-DELIVER from 100 with a UCS-2 body, as the radio hands it in.
        fun sms(text: String) {
            val body = text.toByteArray(Charsets.UTF_16BE)
            val head = "0004038101F0000862121721000000".chunked(2).map { it.toInt(16).toByte() }
            val pdu = (head + body.size.toByte()).toByteArray() + body
            app.sendBroadcast(
                Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                    .putExtra("pdus", arrayOf<Any>(pdu))
                    .putExtra("format", "3gpp"),
            )
        }
        bridge.startSmsOtpListener()
        sms("Ajhir code: 482913")
        assertEquals("482913", eventOf(activity, "smsOtp").getString("code"))
        bridge.stopSmsOtpListener()
        sms("Ajhir code: 111111")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("482913"))
    }
}
