/*
 * Robolectric tests of the portal web view screens, driven through PortalHarness, which opens
 * MainWebViewActivity for a site. Rather than loading real pages, the tests call the WebViewClient
 * and WebChromeClient held by the shadow web view directly. They then check the activities
 * started, the views shown and the URL last loaded. The HistoryWebView shadow supplies
 * pushEntryToHistory, so back and retry can be tried over a set history. Permission flows go
 * through grantRequested, which checks the exact request and hands a granted result back. Every
 * URL the screens load is expected to carry "?mobile_navigation=true".
 */
package com.ixravio.healthelife_android.presenter

import com.ixravio.healthelife_android.ShadowRetrofitPlatform
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLBaseJavascriptAppInterface
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseJavascriptAppInterfaceImpl
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLTabViewActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * retrofit2 must be instrumented for ShadowRetrofitPlatform to apply to its classes;
 * HistoryWebView replaces the WebView shadow to add a settable history.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["retrofit2"], shadows = [HistoryWebView::class, ShadowRetrofitPlatform::class])
class WebViewPageTest {

    private val portal = PortalHarness()

    @After
    fun stop() = portal.stop()

    /**
     * Every test that uses this works in the "Family" site's portal.
     */
    private fun openPortal() = portal.openMainWebView(portal.site("Family"))

    @Test
    fun aPopUpOpensInTheTabViewWhoseUpArrowClosesIt() {
        val activity = openPortal()
        val webView = activity.mWebView
        // The transport travels in the message's obj; the chrome client must put the new web view
        // into it and return true.
        val transport = webView.WebViewTransport()
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true,
            Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }))
        val popup = transport.webView
        // The pop-up is first added as a child of the host web view.
        assertSame(webView, popup.parent)

        val popupClient = shadowOf(popup).webViewClient
        popupClient.onPageStarted(popup, "about:blank", null)
        // A pop-up that starts on about:blank starts no activity; only a real page URL hands it to
        // HLTabViewActivity.
        assertNull(portal.nextStarted(activity))
        popupClient.onPageStarted(popup, "https://billing.example/pay", null)
        val tabIntent = portal.nextStarted(activity)
        assertEquals(HLTabViewActivity::class.java.name, tabIntent.component!!.className)
        assertEquals("https://billing.example/pay", tabIntent.getStringExtra("HL_WEB_VIEW_URL"))
        // The pop-up leaves the host web view once its page is done.
        popupClient.onPageFinished(popup, "https://billing.example/pay")
        // Once its page finishes, the pop-up is removed from the host and destroyed, so no hidden
        // web view is left behind.
        assertNull(popup.parent)
        assertTrue(shadowOf(popup).wasDestroyCalled())

        // The tab is launched with the very intent the host produced, as the system would do it.
        val tab = portal.launch(HLTabViewActivity::class.java, tabIntent)
        assertEquals("https://billing.example/pay?mobile_navigation=true", shadowOf(tab.mWebView).lastLoadedUrl)
        // The tab shows other sites, so their links stay in it.
        assertFalse(shadowOf(tab.mWebView).webViewClient.shouldOverrideUrlLoading(tab.mWebView,
            PageRequest("https://billing.example/receipt")))
        // android.R.id.home is the up arrow in the action bar.
        shadowOf(tab).clickMenuItem(android.R.id.home)
        assertTrue(tab.isFinishing)
    }

    /**
     * A host-lookup error, used below both for a page's image and for the page itself.
     */
    private val offline = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
    }

    @Test
    fun aFailedPageShowsTheErrorViewWhoseRetryReloadsIt() {
        val activity = openPortal()
        val webView = activity.mWebView
        val client = shadowOf(webView).webViewClient
        val errorFrame = activity.findViewById<View>(R.id.error_view_frame_layout)

        // A failed image on the page is no reason to leave it.
        client.onReceivedError(webView, PageRequest("${portal.backend.url()}images/x.png", mainFrame = false), offline)
        // The condition is already true, so this only gives the harness's wait one turn before the
        // visibility check.
        portal.waitUntil { true }
        assertEquals(View.GONE, errorFrame.visibility)

        val failed = "${portal.backend.url()}pages/results"
        client.onReceivedError(webView, PageRequest(failed), offline)
        // The error view's button exists only after the main-frame error, so the test waits for
        // it.
        portal.waitUntil { activity.findViewById<Button>(R.id.error_button) != null }
        assertEquals(View.VISIBLE, errorFrame.visibility)
        assertEquals("No Internet Connection", activity.findViewById<TextView>(R.id.error_title).text.toString())
        val retry = activity.findViewById<Button>(R.id.error_button)
        assertEquals("Retry", retry.text.toString())

        retry.performClick()
        // Retry loads the failed URL again, with the navigation flag appended.
        assertEquals("$failed?mobile_navigation=true", shadowOf(webView).lastLoadedUrl)
        // A dialog shows while the retried page loads, and onPageFinished for that URL hides it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.GONE, errorFrame.visibility)
        client.onPageFinished(webView, failed)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // A page that can't be loaded again (a sign-in callback) retries the last one that can.
        val base = portal.backend.url()
        // History ends with results, then the sign-in callback. The callback can't be loaded
        // again, so retry goes to pages/results.
        listOf("pages/results", "saml/login_callback").forEach { shadowOf(webView).pushEntryToHistory(base + it) }
        client.onReceivedError(webView, PageRequest("${base}saml/login_callback"), offline)
        portal.waitUntil { activity.findViewById<Button>(R.id.error_button) != null }
        activity.findViewById<Button>(R.id.error_button).performClick()
        assertEquals("${base}pages/results?mobile_navigation=true", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun backSkipsPagesThatCantBeReloadedLeavesWhenNoneIsLeftAndRefreshReloads() {
        val activity = openPortal()
        val webView = activity.mWebView
        val base = portal.backend.url()
        // From messaging, the first back skips the callback entry and lands on results; the second
        // reaches family.
        listOf("portal/family", "pages/results", "saml/login_callback", "pages/messaging")
            .forEach { shadowOf(webView).pushEntryToHistory(base + it) }

        activity.onBackPressed()
        assertEquals("${base}pages/results", webView.url)
        activity.onBackPressed()
        assertEquals("${base}portal/family", webView.url)

        shadowOf(activity).clickMenuItem(R.id.refresh)
        // Refresh reloads the current page once instead of loading a URL.
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // Signed out, the app goes back to its quick start screen.
        activity.onBackPressed()
        assertEquals(QuickStartViewActivity::class.java.name, portal.nextStarted(activity).component!!.className)
        assertTrue(activity.isFinishing)

        // Signed in, it goes to the home screen and stays as it is.
        val signedIn = openPortal()
        // Once a page finishes signed in, back starts a home-category intent and keeps the screen
        // alive.
        portal.pageFinishesSignedIn(signedIn.mWebView)
        signedIn.onBackPressed()
        assertTrue(portal.nextStarted(signedIn).hasCategory(Intent.CATEGORY_HOME))
        assertFalse(signedIn.isFinishing)
    }

    @Test
    fun pageRequestsForAFileLocationCameraAndAToast() {
        val activity = openPortal()
        val webView = activity.mWebView
        val chrome = shadowOf(webView).webChromeClient
        // A camera app is registered for ACTION_IMAGE_CAPTURE, so the chooser has a capture intent
        // to offer.
        shadowOf(portal.app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.camera"; name = "com.camera.Capture" } })

        // A file input: after the camera permission, a titled chooser that offers the camera too.
        var chosen: Array<Uri>? = null
        // true means the app keeps the page's callback and answers it later.
        assertTrue(chrome.onShowFileChooser(webView, { chosen = it }, null))
        // The camera permission is asked before any chooser is started.
        grantRequested(activity, CAMERA)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Choose a file", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val photo = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera writes to a URI of the app's own FileProvider authority.
        assertEquals("${BuildConfig.APPLICATION_ID}.fileprovider", photo.authority)
        // An OK result with no data still returns the photo URI the camera wrote to.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), chosen)
        // Cancelled, the page gets no file.
        chrome.onShowFileChooser(webView, { chosen = it }, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // On cancel the callback gets an empty array, not null, so the page's file input is
        // released.
        assertEquals(0, chosen!!.size)

        var location: List<Any>? = null
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example") { origin, allow, retain -> location = listOf(origin, allow, retain) }
        grantRequested(activity, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Once both location permissions are granted, the origin is allowed but not retained.
        assertEquals(listOf("https://maps.example", true, false), location)

        val granted = mutableListOf<String>()
        chrome.onPermissionRequest(object : PermissionRequest() {
            // A request from the backend's origin gets every resource it asked for.
            override fun getOrigin() = Uri.parse(portal.backend.url())
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted += resources }
            override fun deny() {}
        })
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
        // Another site's page gets neither.
        var denied = false
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://ads.example/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted += resources }
            override fun deny() { denied = true }
        })
        assertTrue(denied)
        // The other origin is denied, and granted still holds only the first request's two
        // resources.
        assertEquals(2, granted.size)

        (shadowOf(webView).getJavascriptInterface("Android") as HLBaseJavascriptAppInterface).displayToast("Saved")
        portal.waitUntil { true }
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPermissionAskedWhileAnotherDialogShowsIsAskedOnceThatOneIsAnswered() {
        val activity = openPortal()
        val webView = activity.mWebView
        val chrome = shadowOf(webView).webChromeClient
        // A video visit with the camera and microphone allowed asks nothing, and holds nothing up.
        shadowOf(portal.app).grantPermissions(CAMERA, RECORD_AUDIO)
        (shadowOf(webView).getJavascriptInterface("Android") as HLBaseJavascriptAppInterfaceImpl)
            .launchVideoVisit("t", "visit/1", "n", portal.backend.url(), "video", "u", "r")
        // With both permissions already granted, starting a video visit requests nothing.
        assertNull(shadowOf(activity).lastRequestedPermission)
        // The camera is then denied, so the file chooser below has to ask for it.
        shadowOf(portal.app).denyPermissions(CAMERA)

        var location: Boolean? = null
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example") { _, allow, _ -> location = allow }
        // While the location dialog shows, a file input's camera request waits for it.
        chrome.onShowFileChooser(webView, {}, null)
        // The first request checked is location, showing that the camera request did not go out
        // while location was pending.
        grantRequested(activity, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        assertEquals(true, location)
        // Only after location is answered is the camera asked, and then the chooser starts.
        grantRequested(activity, CAMERA)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun anOrganizationPickedLoadsItsPortal() {
        val activity = openPortal()
        val picker = Intent("pick-organization")
        // The request code routes the result to the screen's organization-pick handling.
        activity.startActivityForResult(picker, HLBaseWebViewActivity.ORG_PICK_REQUEST_CODE)
        val org = "${portal.backend.url()}portal/general"

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(HLSharePreference.getBaseWebUrl(activity), org))

        // The picked organization's URL is loaded with the navigation flag appended.
        assertEquals("$org?mobile_navigation=true", shadowOf(activity.mWebView).lastLoadedUrl)
    }

    /** The user allows what the page asked for; the system hands the answer back to the screen. */
    private fun grantRequested(activity: Activity, vararg permissions: String) {
        // The screen must have asked for exactly these permissions, in this order.
        assertArrayEquals(permissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(portal.app).grantPermissions(*permissions)
        // The result is sent for the intent the package manager builds for such a request, so it
        // matches the pending one; IntArray is all zeros, which is PERMISSION_GRANTED for each.
        shadowOf(activity).receiveResult(activity.packageManager.buildRequestPermissionsIntent(arrayOf(*permissions)),
            Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(*permissions))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size)))
    }
}
