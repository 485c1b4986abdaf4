/*
 * Tests the quick start screen: its colours and buttons for the selected site, the fingerprint
 * offer, the offline error view, back handling, and which screen sign-in and change-site start.
 * Sites are selected through SiteChangeUtil before each launch, and device state such as
 * fingerprint hardware, keyguard and network is set through Robolectric shadows first. After each
 * test the session's access token and the static shouldPromptForBiometrics flag are reset, since
 * both outlive a test in the same sandbox.
 */
package com.ixravio.healthelife_android.presenter

import android.app.KeyguardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.hardware.fingerprint.FingerprintManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.util.AuthenticationSession
import com.ixravio.healthelife_android.util.SiteChangeUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class QuickStartViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val general = storedSite("Ixravio General Hospital")
    private val family = storedSite("Ixravio Family Practice")

    @After
    fun endSession() {
        AuthenticationSession.getInstance().consumerAccessToken = null
        QuickStartViewActivity.shouldPromptForBiometrics = true
    }

    /**
     * setup() runs create, start and resume; idle then runs the work they posted before any
     * assertion.
     */
    private fun launch() = Robolectric.buildActivity(QuickStartViewActivity::class.java).setup().get().also { idle() }

    /**
     * Robolectric removes the intent it returns, so each call sees the next started screen and
     * null once none are left.
     */
    private fun next(screen: QuickStartViewActivity) = shadowOf(screen).nextStartedActivity

    @Test
    fun startScreenWearsTheSelectedSitesColoursAndShowsOnlyItsButtons() {
        SiteChangeUtil.setSelectedSiteModel(family, app)
        val screen = launch()

        val signIn = screen.findViewById<Button>(R.id.login_button_id)
        val changeSite = screen.findViewById<TextView>(R.id.change_site_button_id)
        // No quick-start colour: the primary. Secondary #E3F2FD is light, so black text on it.
        assertEquals(Color.parseColor("#0D47A1"), (screen.findViewById<View>(R.id.activity_layout_id).background as ColorDrawable).color)
        // The sign-in button's background is tinted with the secondary colour through an SRC_ATOP
        // filter.
        assertEquals(PorterDuffColorFilter(Color.parseColor("#E3F2FD"), PorterDuff.Mode.SRC_ATOP), signIn.background.colorFilter)
        assertEquals(Color.BLACK, signIn.currentTextColor)
        assertEquals(Color.WHITE, changeSite.currentTextColor)
        assertEquals(View.VISIBLE, signIn.visibility)
        assertEquals(View.VISIBLE, changeSite.visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.learn_more_button_id).visibility)
        // INVISIBLE rather than GONE, so the button keeps its place in the layout.
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.login_with_fingerprint_button_id).visibility)
    }

    @Test
    fun fingerprintButtonShowsWhenBiometricSignInCanBeOffered() {
        SiteChangeUtil.setSelectedSiteModel(general, app)
        // Marking onboarding as shown keeps the onboarding dialog from opening over the screen.
        HLSharePreference.setHasOnboardingAlertShown(general.baseUrl, true, app)
        // Fingerprint feature, secure keyguard, detected hardware and one enrolled fingerprint:
        // every condition set, so the button shows.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }

        assertEquals(View.VISIBLE, launch().findViewById<View>(R.id.login_with_fingerprint_button_id).visibility)
    }

    @Test
    fun offlineSignInShowsAnErrorViewThatItsButtonOrBackCloses() {
        // A null active network makes the device look offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val screen = launch()
        val signIn = screen.findViewById<View>(R.id.login_button_id)
        val errorFrame = screen.findViewById<View>(R.id.error_view_frame_layout)

        signIn.performClick()
        idle()
        assertEquals(View.VISIBLE, errorFrame.visibility)
        assertEquals(app.getString(R.string.NOT_CONNECTED_TITLE), screen.findViewById<TextView>(R.id.error_title).text.toString())
        screen.findViewById<View>(R.id.error_button).performClick()
        idle()
        assertEquals(View.GONE, errorFrame.visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.quickStartLayout).visibility)

        signIn.performClick()
        idle()
        // Back while the error view shows only closes it and starts no screen.
        screen.onBackPressed()
        idle()
        assertEquals(View.GONE, errorFrame.visibility)
        assertNull(next(screen))
        // Then back leaves for the home screen; with a session it only moves the task back.
        screen.onBackPressed()
        val home = next(screen)
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        // With an access token, the same back press starts nothing and leaves the screen running.
        AuthenticationSession.getInstance().consumerAccessToken = "access-token"
        screen.onBackPressed()
        assertNull(next(screen))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun changeSiteAndSignInOpenSiteSearchWithoutASiteThenTheLoginOrPortalWebView() {
        // The controller is kept to drive the lifecycle when site search returns.
        val controller = Robolectric.buildActivity(QuickStartViewActivity::class.java).setup()
        val screen = controller.get().also { idle() }
        screen.findViewById<View>(R.id.change_site_button_id).performClick()
        // Change site opens SiteChangeActivity even with no site selected.
        assertEquals(SiteChangeActivity::class.java.name, next(screen).component!!.className)
        val signIn = screen.findViewById<View>(R.id.login_button_id)
        signIn.performClick()
        assertEquals(SiteSearchActivity::class.java.name, next(screen).component!!.className)
        // Site search covers the start screen, which stops; back from it, the start screen returns.
        controller.pause().stop().restart().start().resume()
        idle()

        // General with onboarding already shown signs in through the login web view and passes
        // shouldShowOnboarding as false.
        SiteChangeUtil.setSelectedSiteModel(general, app)
        HLSharePreference.setHasOnboardingAlertShown(general.baseUrl, true, app)
        signIn.performClick()
        val login = next(screen)
        assertEquals(LoginWebViewActivity::class.java.name, login.component!!.className)
        assertFalse(login.getBooleanExtra("shouldShowOnboarding", true))

        // Family goes straight to the main web view, carrying its base URL, portal URL and
        // application id.
        SiteChangeUtil.setSelectedSiteModel(family, app)
        signIn.performClick()
        val portal = next(screen)
        assertEquals(MainWebViewActivity::class.java.name, portal.component!!.className)
        assertEquals(family.baseUrl, portal.getStringExtra("HL_WEB_VIEW_URL"))
        assertEquals(family.portalUrl, portal.getStringExtra("notificationRegisterHost"))
        assertEquals(BuildConfig.APPLICATION_ID, portal.getStringExtra("ApplicationID"))
        assertFalse(portal.getBooleanExtra("webViewShowsBiometricDialog", true))
    }

    @Test
    fun onboardingIsOfferedOnceForTheSiteAndGetStartedOpensItInTheLoginWebView() {
        SiteChangeUtil.setSelectedSiteModel(general, app)
        val screen = launch()
        // Launching General before onboarding was shown opens the dialog and records it as shown
        // at once.
        val alert = screen.supportFragmentManager.findFragmentByTag("ONBOARDING_DIALOG") as DialogFragment
        assertTrue(HLSharePreference.getHasOnboardingAlertShown(general.baseUrl, app))

        (alert.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val login = next(screen)
        assertEquals(LoginWebViewActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("shouldShowOnboarding", false))
        // A second launch finds the flag set and shows no dialog.
        assertNull(launch().supportFragmentManager.findFragmentByTag("ONBOARDING_DIALOG"))
    }
}
