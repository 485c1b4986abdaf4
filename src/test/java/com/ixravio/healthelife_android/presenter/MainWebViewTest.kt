package com.ixravio.healthelife_android.presenter

import com.ixravio.healthelife_android.ShadowRetrofitPlatform
import android.Manifest
import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlsettingslib.SettingsMainActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.session.NativeSessionMonitor
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient
import com.ixravio.healthelife_android.util.SiteChangeUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["retrofit2"], shadows = [ShadowRetrofitPlatform::class])
class MainWebViewTest {

    /**
     * Each test gets a new harness, which starts its own backend and resets the static session
     * flags, so no test sees another's state.
     */
    private val portal = PortalHarness()

    /**
     * Destroys every screen the test started and stops the backend, so receivers and observers
     * don't carry into the next test.
     */
    @After
    fun stop() = portal.stop()

    @Test
    fun opensTheSitesPortalWithTheAppHeadersAndThenItsBrandedBar() {
        val site = portal.site("General")
        val activity = portal.openMainWebView(site)
        val webView = activity.mWebView
        val page = shadowOf(webView)

        // The portal loads at the site's base URL with the mobile navigation flag added as a
        // query.
        assertEquals("${site.baseUrl}?mobile_navigation=true", page.lastLoadedUrl)
        assertEquals(BuildConfig.APPLICATION_ID, page.lastAdditionalHttpHeaders["Ixravio-App-ID"])
        assertEquals("1.0", page.lastAdditionalHttpHeaders["Ixravio-App-Version"])
        assertEquals("31", page.lastAdditionalHttpHeaders["IXRAVIO_APP_VERSION_CODE_HEADER"])
        assertTrue(webView.settings.userAgentString.contains(
            "ixravio-app-id: ${BuildConfig.APPLICATION_ID}, ixravio-app-version: 1.0,"))
        assertTrue(webView.settings.userAgentString.endsWith("download-identifier: AndroidMobileEmbeddedWebView"))
        // An IdP site shows the loader, not the bar, until its session is set up.
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.quickstart_loader_frame_layout).visibility)

        // Progress below 100 shows the bar with that value. At 100 it becomes INVISIBLE, not GONE,
        // so it keeps its space in the layout.
        page.webChromeClient.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, activity.mProgressBar.visibility)
        assertEquals(40, activity.mProgressBar.progress)
        page.webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.INVISIBLE, activity.mProgressBar.visibility)

        portal.pageFinishesSignedIn(webView)
        // The bar is built after a server answer arrives on an OkHttp thread, so the test polls
        // the main looper instead of idling once.
        portal.waitUntil { activity.supportActionBar!!.customView != null }
        // The site's logo, as the backend stand-in serves it, shows in the bar.
        val logo = activity.supportActionBar!!.customView.findViewById<ImageView>(R.id.actionBarLogo)
        // The logo drawable is set only after its own download, hence a second wait.
        portal.waitUntil { logo.drawable != null }
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.quickstart_loader_frame_layout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.web_view_ui_layout_id).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btm_navigation_view).visibility)
    }

    @Test
    fun aTappedPushOpensItsMessageOnThePortal() {
        val site = portal.site("Community")
        // A tapped push skips openMainWebView, so the site and base URL are stored here as a
        // signed-in app would already have them.
        SiteChangeUtil.setSelectedSiteModel(site, portal.app)
        HLSharePreference.setBaseWebUrl(site.baseUrl, portal.app)
        // The intent HLFireBaseMessagingService puts in the notification.
        val push = Intent(portal.app, MainWebViewActivity::class.java)
            .putExtra("msg-url", "/pages/messaging/inbox")
            .putExtra("notification-selected", true)
        val activity = portal.launch(MainWebViewActivity::class.java, push)

        // The push's path replaces the site's base path and is resolved against the backend's URL.
        assertEquals("${portal.backend.url()}pages/messaging/inbox?mobile_navigation=true",
            shadowOf(activity.mWebView).lastLoadedUrl)
        // The site's portal stays the push-registration host, so the portal calls reach it.
        assertEquals(site.portalUrl, HLSharePreference.getPushRegistrationHost(portal.app))
        portal.pageFinishesSignedIn(activity.mWebView)
        // The badge shows only after the signed-in page has led to the notifications call.
        portal.waitUntil { activity.findViewById<View>(R.id.badge_text_view).visibility == View.VISIBLE }
    }

    @Test
    fun theSessionCookieIsStoredAndSetsUpTheSessionOnce() {
        HLSharePreference.setFCMToken("fcm-1", portal.app)
        val activity = portal.openMainWebView(portal.site("General"))
        val webView = activity.mWebView
        val client = shadowOf(webView).webViewClient

        // A page that finishes without the session cookie must leave the flag false.
        client.onPageFinished(webView, HLSharePreference.getBaseWebUrl(activity))
        assertFalse(HLBaseWebViewClient.isCloudSessionCookiePresent)

        portal.pageFinishesSignedIn(webView)
        // The page finishes twice; the single push registration below shows the setup ran once.
        portal.pageFinishesSignedIn(webView)
        assertTrue(HLBaseWebViewClient.isCloudSessionCookiePresent)
        // Each page gets the app's scripts; registering for push asks to post notifications.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("function openVideoVisit("))
        // The permission request comes from push registration, which needs the FCM token stored
        // above.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(portal.backend.sessionCookie(), HLSharePreference.getSessionCookie(activity))
        assertEquals(portal.backend.csrfCookie(), HLSharePreference.getIqhCsrfCookie(activity))
        // The session is set up once: navigation from the mobile server, one push registration.
        portal.waitUntil { activity.supportActionBar!!.customView != null && HLBaseWebViewClient.deviceRegisteredPushNotifications }
        // Exactly one registration, carrying the stored token, even though two pages finished.
        assertEquals(listOf("fcm-1"), portal.backend.pushRegistrations().map { it["token"].asString })

        // Portal links and redirects stay in the web view; links elsewhere go to the app that handles them.
        assertFalse(client.shouldOverrideUrlLoading(webView, PageRequest("${portal.backend.url()}pages/home")))
        // A navigation to another host with no user gesture, as in an IdP sign-in redirect, stays
        // in the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, PageRequest("https://idp.example/sign-in", gesture = false)))
        // True means the web view doesn't load it; the app starts an ACTION_VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, PageRequest("https://elsewhere.example/info")))
        val view = portal.nextStarted(activity)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://elsewhere.example/info", view.dataString)
    }

    @Test
    fun signingOutClearsTheSessionAndReturnsToQuickStart() {
        val activity = portal.openMainWebView(portal.site("Community"))
        portal.pageFinishesSignedIn(activity.mWebView)
        // Its notifications summary arrives; this site has no bottom bar to badge.
        portal.waitUntil { activity.notificareCallFinished }
        // The support id is set after sign-in so the sign-out can be seen to clear it.
        HLSharePreference.setSupportId("support-1", activity)

        // Settings opens the profile menu with the sign-out action in the bar.
        shadowOf(activity).clickMenuItem(R.id.settings)
        portal.waitUntil { activity.supportActionBar!!.customView?.findViewById<TextView>(R.id.sign_out_button) != null }
        activity.supportActionBar!!.customView.findViewById<TextView>(R.id.sign_out_button).performClick()
        portal.waitUntil { activity.isFinishing }
        assertSignedOut(activity)
    }

    @Test
    fun anExpiredSessionSignsOut() {
        val activity = portal.openMainWebView(portal.site("Community"))
        portal.pageFinishesSignedIn(activity.mWebView)
        // Every session call after this fails.
        portal.backend.expireSession()

        // A native screen opens: the web view hands over and keeps the session alive, which fails.
        NativeSessionMonitor.notifyNativeActivityStarted(portal.caller) {}
        portal.waitUntil { activity.isFinishing }
        assertSignedOut(activity)
    }

    /**
     * Sign-out runs through async calls, so this first waits for the next screen to start. It then
     * checks that the stored session cookie and support id are empty, the web cookies are gone,
     * the static flag is cleared and quick start is the screen started.
     */
    private fun assertSignedOut(activity: MainWebViewActivity) {
        portal.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("", HLSharePreference.getSessionCookie(activity))
        assertEquals("", HLSharePreference.getSupportId(activity))
        assertNull(CookieManager.getInstance().getCookie(HLSharePreference.getBaseWebUrl(activity)))
        assertFalse(HLBaseWebViewClient.isCloudSessionCookiePresent)
        assertEquals(QuickStartViewActivity::class.java.name, portal.nextStarted(activity).component!!.className)
    }

    @Test
    fun eachWebViewBroadcastDoesItsJob() {
        val activity = portal.openMainWebView(portal.site("Community"))
        // Sends the local broadcast, runs the main looper once, and returns the class of the
        // screen started, or null when none was.
        fun send(action: String): String? {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(action))
            // The condition always holds, so this idles the main looper exactly once.
            portal.waitUntil { true }
            return portal.nextStarted(activity)?.component?.className
        }
        assertEquals(SettingsMainActivity::class.java.name, send("startSettingLibrary"))
        assertEquals(SiteChangeActivity::class.java.name, send("startChangeSiteActivity"))
        // trackerNotification starts no screen.
        assertNull(send("trackerNotification"))
        assertEquals(QuickStartViewActivity::class.java.name, send("restartApp"))
        // Signs in first so logoutFinished has a session to clear.
        portal.pageFinishesSignedIn(activity.mWebView)
        assertEquals(QuickStartViewActivity::class.java.name, send("logoutFinished"))
        assertFalse(HLBaseWebViewClient.isCloudSessionCookiePresent)
        // logoutFinished opens quick start but keeps this screen; loadQuickStart below also
        // finishes it.
        assertFalse(activity.isFinishing)
        assertEquals(QuickStartViewActivity::class.java.name, send("loadQuickStart"))
        assertTrue(activity.isFinishing)

        // A second main web view is registered for the same local broadcast;
        // backButtonPressedOnAppLink finishes it.
        val appLinkLaunch = portal.openMainWebView(portal.site("Community"))
        send("backButtonPressedOnAppLink")
        assertTrue(appLinkLaunch.isFinishing)
    }
}
