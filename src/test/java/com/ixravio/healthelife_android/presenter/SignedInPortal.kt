package com.ixravio.healthelife_android.presenter

import android.app.Activity
import android.os.Looper
import android.webkit.CookieManager
import com.google.gson.Gson
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.model.MobileAppConfig
import com.ixravio.healthelife_android.util.HealtheLifeUtil
import com.ixravio.healthelife_android.util.SiteChangeUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/**
 * The app on a site of the backend stand-in, the way a user gets there: the site chosen as site
 * search saves it, the main web view started as sign-in starts it, and the portal page finishing
 * with the portal's session cookie set.
 */
class SignedInPortal(val backend: Backend, siteName: String) {
    private val app = RuntimeEnvironment.getApplication()

    init {
        HLSharePreference.setHLMobileServerUrl(backend.origin(), app)
        // The site list comes from the same endpoint site search uses for this application ID, so
        // the saved site matches what a user would pick.
        val request = Request.Builder().url("${backend.url()}apps/${BuildConfig.APPLICATION_ID}/sites").build()
        val sites = OkHttpClient().newCall(request).execute().use {
            Gson().fromJson(it.body!!.string(), MobileAppConfig::class.java).sites
        }
        val site = sites.first { it.name == siteName }
        // Saved both as selected and as visited, the two things a site search tap stores.
        SiteChangeUtil.setSelectedSiteModel(site, app)
        SiteChangeUtil.saveCurrentSiteToVisitedSites(site, app)
    }

    /** Starts the main web view with the extras sign-in gives it (from the sign-in screen). */
    fun open(): MainWebViewActivity {
        // The plain activity is only a context for the start call; the intent it starts is read
        // back from the application next.
        HealtheLifeUtil.startMainWebViewService(false, Robolectric.buildActivity(Activity::class.java).get())
        return Robolectric.buildActivity(MainWebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /** The portal page finishes loading with the session cookie set, so the web view finds the session. */
    fun findSession(activity: MainWebViewActivity) {
        val url = HLSharePreference.getBaseWebUrl(app)
        // The cookie must be in place before onPageFinished, which is when the web view client
        // looks for the session.
        CookieManager.getInstance().setCookie(url, backend.webSessionCookie())
        shadowOf(activity.mWebView).webViewClient.onPageFinished(activity.mWebView, url)
    }

    companion object {
        /** Runs main-thread work (Retrofit callbacks post there) until [done] holds, for at most 10 s. */
        fun until(done: () -> Boolean) {
            // Gives up 10 s from now, so a condition that never holds fails the test instead of
            // hanging it.
            val end = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < end) {
                // Each pass runs what is queued on the main thread, then sleeps 10 ms so
                // background calls can post their results.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            // Checks once more, so a condition met on the last pass still counts.
            assertTrue("timed out", done())
        }
    }
}
