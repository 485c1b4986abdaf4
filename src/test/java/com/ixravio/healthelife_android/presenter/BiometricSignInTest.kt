/*
 * Tests biometric sign-in end to end under Robolectric. A local backend serves the site list and
 * tokens, a fake Android keystore holds the keys, and the fingerprint manager shadow plays the
 * sensor. setUp selects the realm's site, marks its onboarding as seen, clears the session and
 * fakes a secure device with one fingerprint, so the quick start offers the fingerprint button.
 * The helpers run the main looper until a condition holds, find the "BioDialog" fragment, enrol a
 * refresh token straight through the crypto manager, and walk the enable-then-sign-in path that
 * ends at the portal's encrypt dialog. The tests build on those helpers to check unlocking, a
 * rejected token, and lockout or new-fingerprint errors.
 */
package com.ixravio.healthelife_android.presenter

import android.Manifest
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.ShadowRetrofitPlatform
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.BiometricCryptoManager
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore.Companion.AUTH_PREF
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient
import com.ixravio.healthelife_android.model.SiteModel
import com.ixravio.healthelife_android.restful.MobileServerApi
import com.ixravio.healthelife_android.util.AuthenticationSession
import com.ixravio.healthelife_android.util.HealtheLifeUtil
import com.ixravio.healthelife_android.util.SiteChangeUtil
import com.scottyab.aescrypt.AESCrypt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.backend.Backend
import stubs.keystore.FakeAndroidKeyStore
import java.net.URLEncoder

/** Biometric sign-in from the quick start screen, against the backend stand-in's sign-in service. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["retrofit2"], shadows = [ShadowRetrofitPlatform::class])
class BiometricSignInTest {

    /** Stores a refresh token for the realm the way the main web view does after sign-in. */
    class Enrolment : AppCompatActivity(), BiometricCryptoManager.BiometricCryptographicResult {
        /**
         * The theme is set before super.onCreate because AppCompat reads it while creating the
         * activity. enrol uses this otherwise empty activity only as the host for the encrypt
         * dialog.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
    }

    /**
     * This is the Robolectric application that every step below uses for preferences, system
     * services and strings.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setUp and the tests pick this realm's site out of the backend's list. The site whose realmId
     * is null serves as the site without biometric sign-in.
     */
    private val realm = "realm-general-7"
    /**
     * It is started fresh in each setUp and stopped in tearDown, so no tokens or cookies carry
     * over between tests.
     */
    private lateinit var backend: Backend
    /**
     * This is the selected site's portal URL. It keys the onboarding flag, scopes the session
     * cookie and is the expected prefix of the home page URL.
     */
    private lateinit var baseUrl: String
    /**
     * The list is kept from setUp so a test can switch the selected site without fetching it
     * again.
     */
    private lateinit var sites: List<SiteModel>
    /**
     * A succeeding or failing scan here completes whichever fingerprint prompt is pending at that
     * moment, whether for encrypting or decrypting.
     */
    private lateinit var sensor: ShadowFingerprintManager

    @Before
    fun setUp() {
        // The backend must be running first, because its origin and URL feed the next steps.
        backend = Backend.start()
        // The keystore is installed before any activity creates or reads a biometric key.
        FakeAndroidKeyStore.install()
        // This points the app's own mobile-server calls at the backend.
        HLSharePreference.setHLMobileServerUrl(backend.origin(), app)
        // The user picked the site with biometric sign-in and has seen its onboarding offer.
        sites = RetrofitClient.getRetrofitInstance(backend.url(), emptyMap()).create(MobileServerApi::class.java)
            .getSites(BuildConfig.APPLICATION_ID).execute().body()!!.sites
        // first throws if the backend's list has no site for this realm, failing the test in
        // setUp.
        val site = sites.first { it.realmId == realm }
        SiteChangeUtil.setSelectedSiteModel(site, app)
        baseUrl = site.baseUrl
        // The flag is keyed by the site's base URL. Without it, the quick start would show the
        // onboarding offer instead of the fingerprint button.
        HLSharePreference.setHasOnboardingAlertShown(baseUrl, true, app)
        QuickStartViewActivity.shouldPromptForBiometrics = true
        // This clears session state that a previous test may have left, since the tests later
        // assert the session's refresh token.
        HealtheLifeUtil.performSessionCleanUp()
        // A device with a secure lock screen and one fingerprint, that lets the app post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        // Shadow.extract returns the shadow behind this service instance, which is the one the
        // app's prompts register with.
        sensor = Shadow.extract(app.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        // The test with a newly added fingerprint raises this count to 2.
        sensor.setDefaultFingerprints(1)
    }

    /**
     * Stopping the backend after each test frees it before the next setUp starts a new one.
     */
    @After
    fun tearDown() = backend.stop()

    /**
     * This runs only the tasks already queued on the main looper. Work on other threads is not
     * advanced.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * This polls for up to 10 seconds, idling the main looper and sleeping 5 ms between checks so
     * background threads can post their results. The condition is checked once more after the
     * loop, so it fails with "timed out" only if it still does not hold.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
        assertTrue("timed out", done())
    }

    /**
     * This returns null when the dialog was never shown or has been dismissed. The tests use null
     * to assert it is gone.
     */
    private fun bioDialog(activity: AppCompatActivity) = activity.supportFragmentManager.findFragmentByTag("BioDialog")

    /**
     * The !! makes the test fail right away if the dialog is not showing.
     */
    private fun bioDialogText(activity: AppCompatActivity, id: Int) =
        bioDialog(activity)!!.requireView().findViewById<TextView>(id).text.toString()

    private fun fingerprintButton(quickStart: QuickStartViewActivity) =
        quickStart.findViewById<View>(R.id.login_with_fingerprint_button_id)

    /**
     * setup takes the activity through create, start and resume. The idle then lets posted work,
     * such as a fingerprint prompt, appear before the caller checks.
     */
    private fun launchQuickStart() = Robolectric.buildActivity(QuickStartViewActivity::class.java).setup().get().also { idle() }

    /**
     * This enrols without the sign-in flow. It sets FP_ENABLED for the realm, opens the encrypt
     * dialog for the token, idles so the prompt registers with the sensor, then a successful scan
     * stores the encrypted token under the realm.
     */
    private fun enrol(refreshToken: String) {
        val host = Robolectric.buildActivity(Enrolment::class.java).setup().get()
        BiometricCryptoStore.saveAuthPref(host, AUTH_PREF.FP_ENABLED, realm)
        BiometricCryptoManager(host).showBiometricEncryptDialog(realm, refreshToken)
        idle()
        sensor.authenticationSucceeds()
        idle()
    }

    /**
     * This is the minimal request shouldOverrideUrlLoading needs: a main-frame GET redirect with
     * no user gesture and no headers.
     */
    private fun redirect(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Use fingerprint → Enable → sign-in in the login web view → the main web view, signed in to
     * the portal, shows the encrypt dialog.
     */
    private fun enableAndSignIn(): MainWebViewActivity {
        val quickStart = launchQuickStart()
        // setUp's device and site settings are what make this button visible.
        assertEquals(View.VISIBLE, fingerprintButton(quickStart).visibility)
        fingerprintButton(quickStart).performClick()
        // The latest alert dialog is the offer to enable fingerprint sign-in that the click
        // opened.
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.enable_fingerprint), shadowOf(ask).title)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(AUTH_PREF.FP_ENABLED, BiometricCryptoStore.getAuthPref(app, realm))

        // nextStartedActivity consumes the queued intent, so a second call would not return it
        // again.
        val loginIntent = shadowOf(quickStart).nextStartedActivity
        assertTrue(loginIntent.getBooleanExtra("webViewShowsBiometricDialog", false))
        val login = Robolectric.buildActivity(LoginWebViewActivity::class.java, loginIntent).setup().get()
        // The IdP redirects with the tokens encrypted under the challenge code the sign-in sent.
        val loginView = login.findViewById<WebView>(R.id.tab_webView)
        // The sign-in page must carry this static code, because the redirect below is encrypted
        // with it.
        val code = QuickStartViewActivity.challenge_code
        assertTrue(shadowOf(loginView).lastLoadedUrl.contains("challenge_code=$code"))
        // The token is encrypted with AESCrypt using the code as the password, then URL-encoded
        // because the ciphertext can contain characters that are reserved in a query.
        fun encrypted(token: String) = URLEncoder.encode(AESCrypt.encrypt(code, token), "UTF-8")
        shadowOf(loginView).webViewClient.shouldOverrideUrlLoading(loginView, redirect(
            "https://127.0.0.1/successful_login?access_token=${encrypted("at-signin")}&refresh_token=${encrypted(backend.refreshToken())}"))

        val portal = Robolectric.buildActivity(MainWebViewActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        val portalView = portal.findViewById<WebView>(R.id.main_webView)
        // The cookie is set before onPageFinished so the portal page counts as signed in when the
        // app reacts to it. until is needed because the dialog does not appear within a single
        // idle.
        CookieManager.getInstance().setCookie(baseUrl, backend.webSessionCookie())
        shadowOf(portalView).webViewClient.onPageFinished(portalView, baseUrl)
        until { bioDialog(portal) != null }
        assertEquals(app.getString(R.string.BIOMETRIC_ENCRYPT_TITLE), bioDialogText(portal, R.id.biometric_dialog_title))
        return portal
    }

    @Test
    fun enableThenUnlockWithAFingerprintOpensThePortalWithTheGrant() {
        val portal = enableAndSignIn()
        // A successful scan at the encrypt dialog dismisses it and stores the token's ciphertext
        // and IV under the realm.
        sensor.authenticationSucceeds()
        idle()
        assertNull(bioDialog(portal))
        assertTrue(BiometricCryptoStore.getStoredValueForKey(app, realm).isNotBlank())
        assertTrue(BiometricCryptoStore.getStoredIvParamsForKey(app, realm).isNotBlank())
        assertEquals(AUTH_PREF.FP_ENABLED, BiometricCryptoStore.getAuthPref(app, realm))
        // The field is private to the activity, so it is read through reflection.
        assertTrue(ReflectionHelpers.getField(portal, "shouldRequestUserBiometric"))

        // Meanwhile the user signed in to a site without biometric sign-in, then came back.
        HealtheLifeUtil.performSessionCleanUp()
        // first throws if the list has no site with a null realm.
        SiteChangeUtil.setSelectedSiteModel(sites.first { it.realmId == null }, app)
        val other = launchQuickStart()
        other.findViewById<View>(R.id.login_button_id).performClick()
        Robolectric.buildActivity(MainWebViewActivity::class.java, shadowOf(other).nextStartedActivity).setup()
        SiteChangeUtil.setSelectedSiteModel(sites.first { it.realmId == realm }, app)

        // Next time the app opens, the quick start asks for a fingerprint; a wrong one is retried.
        val quickStart = launchQuickStart()
        assertEquals(app.getString(R.string.BIOMETRIC_DECRYPT_TITLE), bioDialogText(quickStart, R.id.biometric_dialog_title))
        // A failed scan keeps the prompt open and only changes its status text.
        sensor.authenticationFails()
        assertEquals(app.getString(R.string.BIOMETRIC_NOT_RECOGNIZED), bioDialogText(quickStart, R.id.biometric_dialog_status))
        sensor.authenticationSucceeds()
        // peek leaves the intent queued, so nextStartedActivity below can still take it.
        until { shadowOf(quickStart).peekNextStartedActivity() != null }

        val session = AuthenticationSession.getInstance()
        assertEquals(backend.refreshToken(), session.refreshToken)
        // The grant comes from the backend exchanging the decrypted refresh token, not from the
        // sign-in's access token.
        assertTrue(session.grant.startsWith("at-"))
        val home = Robolectric.buildActivity(MainWebViewActivity::class.java, shadowOf(quickStart).nextStartedActivity).setup().get()
        val homeView = shadowOf(home.findViewById<WebView>(R.id.main_webView))
        assertTrue(homeView.lastLoadedUrl, homeView.lastLoadedUrl.startsWith(baseUrl))
        assertEquals("Bearer ${session.grant}", homeView.lastAdditionalHttpHeaders["Authorization"])
    }

    @Test
    fun tooManyAttemptsWhileEnrollingLeavesBiometricsOffAndStopsAsking() {
        val portal = enableAndSignIn()
        // The shadow has no method for an error, so the pending callback is read from its static
        // field and sent a lockout directly.
        ReflectionHelpers.getStaticField<FingerprintManager.AuthenticationCallback>(ShadowFingerprintManager::class.java, "pendingCallback")
            .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts")
        idle()
        assertEquals(app.getString(R.string.FINGERPRINT_FAILURE_TOAST_MESSAGE), ShadowToast.getTextOfLatestToast())
        // Lockout during enrolment resets the realm to NOT_SET and leaves no stored value behind.
        assertEquals(AUTH_PREF.NOT_SET, BiometricCryptoStore.getAuthPref(app, realm))
        assertEquals("", BiometricCryptoStore.getStoredValueForKey(app, realm))
        assertFalse(ReflectionHelpers.getField(portal, "shouldRequestUserBiometric"))
    }

    @Test
    fun aRejectedRefreshTokenShowsTheSignInErrorThenTheButtonWithoutPrompting() {
        // The backend is expected to reject this token, while decrypting it still succeeds.
        enrol("rt-revoked-31b0")
        val quickStart = launchQuickStart()
        sensor.authenticationSucceeds()
        // The scan succeeds, but refreshing with the token fails, and the error fragment shows
        // after the network round trip.
        until { quickStart.supportFragmentManager.findFragmentByTag("ERROR_FRAGMENT_TAG") != null }
        assertEquals(app.getString(R.string.SIGN_IN_FAILED_TITLE), quickStart.findViewById<TextView>(R.id.error_title).text.toString())
        assertEquals(app.getString(R.string.SESSION_EXPIRED_MESSAGE), quickStart.findViewById<TextView>(R.id.error_text).text.toString())
        assertNull(shadowOf(quickStart).peekNextStartedActivity())

        // Dismissing the error returns to the quick start layout. The button is shown but no
        // prompt opens, and the session holds no refresh token.
        quickStart.findViewById<View>(R.id.error_button).performClick()
        idle()
        assertEquals(View.VISIBLE, quickStart.findViewById<View>(R.id.quickStartLayout).visibility)
        assertEquals(View.VISIBLE, fingerprintButton(quickStart).visibility)
        assertNull(bioDialog(quickStart))
        assertNull(AuthenticationSession.getInstance().refreshToken)
    }

    @Test
    fun aBiometricErrorResetsTheRealmAndOffersTheButtonWithoutPrompting() {
        // This local helper idles first so the reset finishes before it asserts. It then checks
        // that the realm is cleared, no prompt is open, the button is offered and nothing was
        // started.
        fun assertOfferedAgain(quickStart: QuickStartViewActivity) {
            idle()
            assertEquals(AUTH_PREF.NOT_SET, BiometricCryptoStore.getAuthPref(app, realm))
            assertEquals("", BiometricCryptoStore.getStoredValueForKey(app, realm))
            assertNull(bioDialog(quickStart))
            assertEquals(View.VISIBLE, fingerprintButton(quickStart).visibility)
            assertNull(shadowOf(quickStart).peekNextStartedActivity())
        }
        // Too many attempts at the unlock prompt.
        enrol(backend.refreshToken())
        var quickStart = launchQuickStart()
        ReflectionHelpers.getStaticField<FingerprintManager.AuthenticationCallback>(ShadowFingerprintManager::class.java, "pendingCallback")
            .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts")
        assertOfferedAgain(quickStart)
        assertEquals(app.getString(R.string.FINGERPRINT_TOO_MANY_ATTEMPTS_TITLE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // A fingerprint added on the device invalidates the key.
        enrol(backend.refreshToken())
        // Raising the enrolled count and invalidating keys in the fake keystore makes the decrypt
        // step fail as soon as the quick start launches.
        sensor.setDefaultFingerprints(2)
        FakeAndroidKeyStore.enrollNewFingerprint()
        quickStart = launchQuickStart()
        assertOfferedAgain(quickStart)
        assertEquals(app.getString(R.string.UPDATED_BIOMETRIC_SETTINGS_TITLE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
