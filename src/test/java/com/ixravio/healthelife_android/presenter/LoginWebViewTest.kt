/*
 * Tests the sign-in web view that HealtheLifeUtil.startLoginWebViewActivity opens, using
 * PortalHarness for the app, the backend and launching activities. The first test follows the
 * biometric-enabling sign-in: the login page and app header, identity-provider pages staying in
 * the view, and the successful_login redirect. Its tokens, AES-encrypted with the page's challenge
 * code, must reach the session and the main web view. The second test checks that onboarding loads
 * the site's onboarding page with the static challenge code.
 */
package com.ixravio.healthelife_android.presenter

import com.ixravio.healthelife_android.ShadowRetrofitPlatform
import android.net.Uri
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity
import com.ixravio.healthelife_android.util.AuthenticationSession
import com.ixravio.healthelife_android.util.HealtheLifeUtil
import com.ixravio.healthelife_android.util.SiteChangeUtil
import com.scottyab.aescrypt.AESCrypt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["retrofit2"], shadows = [ShadowRetrofitPlatform::class])
class LoginWebViewTest {

    private val portal = PortalHarness()
    /**
     * The site is selected while the test instance is built, so it is in place before any test
     * starts a sign-in.
     */
    private val site = portal.site("General").also { SiteChangeUtil.setSelectedSiteModel(it, portal.app) }

    @After
    fun stop() = portal.stop()

    /**
     * The login activity is built from the intent the caller started, as the real launch would
     * deliver it.
     */
    private fun openSignIn(): LoginWebViewActivity =
        portal.launch(LoginWebViewActivity::class.java, portal.nextStarted(portal.caller))

    @Test
    fun signingInToEnableBiometricsContinuesToThePortalWithTheTokens() {
        HealtheLifeUtil.startLoginWebViewActivity(portal.caller, false, true)
        val login = openSignIn()
        val webView = login.mWebView
        val page = Uri.parse(shadowOf(webView).lastLoadedUrl)
        assertEquals("/portal/general/sign-in/login-redirect", page.path)
        assertEquals(BuildConfig.APPLICATION_ID, shadowOf(webView).lastAdditionalHttpHeaders["Ixravio-App-ID"])
        // The "to" parameter is the address the app later intercepts as the successful sign-in.
        assertEquals("https://127.0.0.1/successful_login", page.getQueryParameter("to"))
        // The code is read from the loaded URL, so the encryption below uses exactly what this
        // sign-in sent.
        val code = page.getQueryParameter("challenge_code")!!
        val client = shadowOf(webView).webViewClient
        // The IdP's own pages stay in the sign-in view.
        assertFalse(client.shouldOverrideUrlLoading(webView, PageRequest("https://idp.example/mfa")))

        // The IdP redirects with the tokens encrypted with this sign-in's challenge code.
        fun sealed(token: String) = URLEncoder.encode(AESCrypt.encrypt(code, token), "UTF-8")
        val refreshToken = portal.backend.refreshToken()
        // Returning true means the app handled the redirect itself instead of letting the view
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, PageRequest(
            "https://127.0.0.1/successful_login?access_token=${sealed("at-1")}&refresh_token=${sealed(refreshToken)}", gesture = false)))

        val next = portal.nextStarted(login)
        assertEquals(MainWebViewActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("webViewShowsBiometricDialog", false))
        // The login activity finishes once it has handed the tokens on.
        assertTrue(login.isFinishing)
        assertEquals(refreshToken, AuthenticationSession.getInstance().refreshToken)
        assertEquals(refreshToken, HLBaseWebViewActivity.userBiometricValue)
        val main = portal.launch(MainWebViewActivity::class.java, next)
        // The main web view opens the site's base URL with mobile_navigation=true appended and the
        // decrypted access token as a bearer header.
        assertEquals("${site.baseUrl}?mobile_navigation=true", shadowOf(main.mWebView).lastLoadedUrl)
        assertEquals("Bearer at-1", shadowOf(main.mWebView).lastAdditionalHttpHeaders["Authorization"])
    }

    @Test
    fun onboardingOpensTheSitesOnboardingPage() {
        HealtheLifeUtil.startLoginWebViewActivity(portal.caller, true)
        val page = Uri.parse(shadowOf(openSignIn().mWebView).lastLoadedUrl)
        assertEquals(Uri.parse(site.onboardingUrl).path, page.path)
        // Onboarding uses the static challenge code held on QuickStartViewActivity.
        assertEquals(QuickStartViewActivity.challenge_code, page.getQueryParameter("challenge_code"))
    }
}
