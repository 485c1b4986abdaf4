package com.ixravio.healthelife_android.presenter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.gson.Gson
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application.ApplicationActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient
import com.ixravio.healthelife_android.model.MobileAppConfig
import com.ixravio.healthelife_android.model.SiteModel
import com.ixravio.healthelife_android.util.AuthenticationSession
import com.ixravio.healthelife_android.util.HealtheLifeUtil
import com.ixravio.healthelife_android.util.SiteChangeUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import stubs.backend.Backend
import java.net.URL

/**
 * What the web view tests share: the backend stand-in as the app's servers, its sites, the main
 * web view started the way HealtheLifeUtil starts it, and the page events a WebView would report.
 */
class PortalHarness {
    /**
     * Started first, because the URLs stored below point the app at it.
     */
    val backend: Backend = Backend.start()
    val app = RuntimeEnvironment.getApplication()

    init {
        // The mobile servers get origin() and the auth pool gets url(). Tests append paths
        // directly to url(), so it ends in a slash.
        HLSharePreference.setHLMobileServerUrl(backend.origin(), app)
        HLSharePreference.setProdTestMobileServerUrl(backend.origin(), app)
        HLSharePreference.setAuthPoolServerUrl(backend.url(), app)
        // The session flags are static and outlive a test in the same sandbox.
        HLBaseWebViewClient.isCloudSessionCookiePresent = false
        HLBaseWebViewClient.deviceRegisteredPushNotifications = false
        // Clears any grant an earlier test left on the singleton.
        AuthenticationSession.getInstance().setGrant(null)
    }

    /** The app's site whose name contains [name], as the mobile server lists it. */
    fun site(name: String): SiteModel =
        Gson().fromJson(URL("${backend.url()}apps/${BuildConfig.APPLICATION_ID}/sites").readText(), MobileAppConfig::class.java)
            .sites.first { it.name.contains(name) }

    private val screens = mutableListOf<ActivityController<*>>()

    /**
     * Starts the screen over the last one, which stops as on a device; [stop] ends them all, so
     * their broadcast receivers and observers go too.
     */
    fun <T : Activity> launch(screen: Class<T>, intent: Intent): T {
        // Follows the device order: the old screen pauses, the new one is created, started and
        // resumed, and only then does the old one stop. Screens already finishing are skipped.
        screens.lastOrNull()?.takeUnless { it.get().isFinishing }?.pause()
        val started = Robolectric.buildActivity(screen, intent).setup()
        screens.lastOrNull()?.takeUnless { it.get().isFinishing }?.stop()
        return started.also { screens += it }.get()
    }

    /** The screen that starts the web views in a test, as the quick start and site search do. */
    val caller: ApplicationActivity by lazy { launch(ApplicationActivity::class.java, Intent(app, ApplicationActivity::class.java)) }

    /** Selects the site and opens the main web view with the intent the app builds. */
    fun openMainWebView(site: SiteModel): MainWebViewActivity {
        SiteChangeUtil.setSelectedSiteModel(site, app)
        // Robolectric records the start instead of performing it. The recorded intent is then
        // launched here.
        HealtheLifeUtil.startMainWebViewService(false, caller)
        return launch(MainWebViewActivity::class.java, nextStarted(caller))
    }

    /** The portal signs the user in: its session and CSRF cookies are set, and the page finishes. */
    fun pageFinishesSignedIn(webView: WebView) {
        val base = HLSharePreference.getBaseWebUrl(app)
        // The cookies must be set before onPageFinished, which reads them for the base URL.
        CookieManager.getInstance().setCookie(base, backend.webSessionCookie())
        CookieManager.getInstance().setCookie(base, backend.csrfCookie())
        shadowOf(webView).webViewClient.onPageFinished(webView, base)
    }

    /** Lets the main looper run until [done] holds (server answers come from OkHttp threads). */
    fun waitUntil(done: () -> Boolean) {
        // Gives up after 10 s; check then throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep gives OkHttp threads time to post their results to the looper.
            Thread.sleep(20)
        }
    }

    /**
     * Takes the intent off the queue, so each call returns the next start, or null when none is
     * left.
     */
    fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity

    fun stop() {
        // Screens are destroyed first, then the backend is stopped.
        screens.forEach { it.destroy() }
        backend.stop()
    }
}

/** A request as the WebView reports it to its client. */
class PageRequest(private val url: String, private val gesture: Boolean = true, private val mainFrame: Boolean = true) :
    WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    /**
     * Never a redirect here; the cases differ only by their gesture.
     */
    override fun isRedirect() = false
    override fun hasGesture() = gesture
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/** Robolectric's WebView keeps a history but can't tell how far it reaches; this one can. */
@Implements(WebView::class)
class HistoryWebView : ShadowWebView() {
    @Implementation
    protected fun canGoBackOrForward(steps: Int): Boolean {
        val history = copyBackForwardList()
        // With 3 entries and index 2, steps of -2 give 0 and are allowed, while +1 gives 3 and is
        // not.
        return history.currentIndex + steps in 0 until history.size
    }
}
