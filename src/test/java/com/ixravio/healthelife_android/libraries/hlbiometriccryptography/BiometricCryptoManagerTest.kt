/*
 * Exercises BiometricCryptoManager's fingerprint encrypt and unlock flow under Robolectric. setUp
 * installs a fake Android key store and makes the device report fingerprint hardware, a secure
 * keyguard and one enrolled print. enable saves FP_ENABLED and runs the encrypt dialog through to
 * a successful read, and unlock opens the decrypt dialog. Each test then steers the shadow sensor
 * with success, failure, lockout or a new enrolment. Results reach Host through
 * cryptoResultCallback and are checked in order, together with what BiometricCryptoStore holds
 * afterwards.
 */
package com.ixravio.healthelife_android.libraries.hlbiometriccryptography

import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore.Companion.AUTH_PREF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.util.ReflectionHelpers
import stubs.keystore.FakeAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class BiometricCryptoManagerTest {

    /**
     * Records every callback as a (result, failed) pair in call order, so tests can read the
     * latest outcome with last().
     */
    class Host : AppCompatActivity(), BiometricCryptoManager.BiometricCryptographicResult {
        val results = mutableListOf<Pair<String, Boolean>>()
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate, so the activity and the dialog fragment it
            // hosts are built with the app's theme.
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
        override fun cryptoResultCallback(result: String, failed: Boolean) { results += result to failed }
    }

    private val realm = "realm-1"
    private lateinit var host: Host
    private lateinit var sensor: ShadowFingerprintManager

    @Before
    fun setUp() {
        // Installed before the activity and any manager exist, so every key created during the
        // test goes into the fake store.
        FakeAndroidKeyStore.install()
        host = Robolectric.buildActivity(Host::class.java).setup().get()
        shadowOf(host.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        shadowOf(host.getSystemService(KeyguardManager::class.java)!!).setIsKeyguardSecure(true)
        // Shadow.extract returns the Robolectric shadow, which is what lets the tests report
        // fingerprint successes and failures.
        sensor = Shadow.extract(host.getSystemService(FingerprintManager::class.java)!!)
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
    }

    /**
     * Runs the tasks posted to the main looper, so dialog transactions and posted results have
     * happened before anything is asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Enable as the app does: FP_ENABLED is saved, then the encrypt dialog takes a fingerprint. */
    private fun enable(token: String) {
        BiometricCryptoStore.saveAuthPref(host, AUTH_PREF.FP_ENABLED, realm)
        BiometricCryptoManager(host).showBiometricEncryptDialog(realm, token)
        // The first idle lets the dialog show and start listening before the read, and the second
        // delivers the posted result.
        idle()
        sensor.authenticationSucceeds()
        idle()
    }

    private fun unlock(): BiometricCryptoManager = BiometricCryptoManager(host).also {
        it.showBiometricUnlockDialogForString(realm)
        idle()
    }

    private fun dialogText(id: Int) =
        host.supportFragmentManager.findFragmentByTag("BioDialog")!!.requireView().findViewById<TextView>(id)!!.text.toString()

    @Test
    fun enableEncryptsTheTokenAndUnlockGivesItBack() {
        enable("refresh-token-1")
        // A successful encryption reports an empty result with failed set to false, and it is the
        // only callback so far.
        assertEquals(listOf("" to false), host.results)
        val stored = BiometricCryptoStore.getStoredValueForKey(host, realm)
        assertTrue(stored.isNotBlank())
        // The stored value is Base64, and its decoded bytes differ from the token, so the token is
        // not kept in plain text.
        assertNotEquals("refresh-token-1", String(android.util.Base64.decode(stored, 0)))
        assertTrue(BiometricCryptoStore.getStoredIvParamsForKey(host, realm).isNotBlank())
        assertEquals(AUTH_PREF.FP_ENABLED, BiometricCryptoStore.getAuthPref(host, realm))

        unlock()
        assertEquals(host.getString(R.string.BIOMETRIC_DECRYPT_TITLE), dialogText(R.id.biometric_dialog_title))
        sensor.authenticationFails()
        // A failed read keeps the dialog open and only changes its status text, and no callback is
        // added.
        assertEquals(host.getString(R.string.BIOMETRIC_NOT_RECOGNIZED), dialogText(R.id.biometric_dialog_status))
        sensor.authenticationSucceeds()
        idle()
        assertEquals("refresh-token-1" to false, host.results.last())
        // After a successful unlock the dialog fragment is gone from the manager.
        assertEquals(null, host.supportFragmentManager.findFragmentByTag("BioDialog"))
    }

    @Test
    fun aFingerprintReadAsTheUnlockDialogIsCancelledUnlocksNothing() {
        enable("refresh-token-1")
        unlock()
        // The sensor has read the finger, and its result is still on the way when the user cancels.
        val callback = ReflectionHelpers.getStaticField<FingerprintManager.AuthenticationCallback>(ShadowFingerprintManager::class.java, "pendingCallback")
        val result = ReflectionHelpers.callInstanceMethod<FingerprintManager.AuthenticationResult>(sensor, "createAuthenticationResult")
        host.supportFragmentManager.findFragmentByTag("BioDialog")!!.requireView().findViewById<View>(R.id.biometric_dialog_cancel).performClick()
        idle()
        callback.onAuthenticationSucceeded(result)
        // A success that arrives after cancelling reports DECRYPTION_FAILURE as a failure and does
        // not return the token.
        assertEquals("DECRYPTION_FAILURE" to true, host.results.last())
    }

    @Test
    fun newEnrolmentInvalidatesTheKeyAndResetsTheState() {
        enable("refresh-token-1")
        // The sensor reports a second print, and the fake store invalidates the key, as happens on
        // a real enrolment.
        sensor.setDefaultFingerprints(2)
        FakeAndroidKeyStore.enrollNewFingerprint()

        unlock()
        assertEquals("KEY_INVALIDATED_ERROR" to true, host.results.last())
        // An invalidated key also resets the realm to NOT_SET and clears its stored value, and an
        // alert explains the change.
        assertEquals(AUTH_PREF.NOT_SET, BiometricCryptoStore.getAuthPref(host, realm))
        assertEquals("", BiometricCryptoStore.getStoredValueForKey(host, realm))
        val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(host.getString(R.string.UPDATED_BIOMETRIC_SETTINGS_TITLE), alert.title)
        assertEquals(host.getString(R.string.UPDATED_BIOMETRIC_SETTINGS), alert.message)
    }

    @Test
    fun tooManyAttemptsLocksBiometricSignInOut() {
        enable("refresh-token-1")
        unlock()
        // Five failed reads alone do not end the flow; the lockout error is then delivered by hand
        // through the pending callback.
        repeat(5) { sensor.authenticationFails() }
        // After five misses the device reports lockout to the listening callback.
        ReflectionHelpers.getStaticField<FingerprintManager.AuthenticationCallback>(ShadowFingerprintManager::class.java, "pendingCallback")
            .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts")
        idle()

        assertEquals("TOO_MANY_ATTEMPTS" to true, host.results.last())
        // Lockout clears the realm's preference to NOT_SET in addition to reporting
        // TOO_MANY_ATTEMPTS and showing the alert.
        assertEquals(AUTH_PREF.NOT_SET, BiometricCryptoStore.getAuthPref(host, realm))
        assertEquals(host.getString(R.string.FINGERPRINT_TOO_MANY_ATTEMPTS_TITLE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
