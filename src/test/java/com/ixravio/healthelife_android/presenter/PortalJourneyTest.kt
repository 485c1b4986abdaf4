/*
 * Walks from the quick start screen through site search to the portal on one PortalHarness. Each
 * next screen is launched from the intent the previous one started, so earlier screens pause and
 * stop as on a device. FakeAndroidKeyStore is installed before quick start launches. The harness
 * is created with the test instance and stopped after it, ending all its screens and the backend.
 */
package com.ixravio.healthelife_android.presenter

import com.ixravio.healthelife_android.ShadowRetrofitPlatform
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.keystore.FakeAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["retrofit2"], shadows = [ShadowRetrofitPlatform::class])
class PortalJourneyTest {

    private val portal = PortalHarness()

    @After
    fun stop() = portal.stop()

    @Test
    fun fromQuickStartThroughSiteSearchToThePortal() {
        FakeAndroidKeyStore.install()
        val quickStart = portal.launch(QuickStartViewActivity::class.java, Intent(portal.app, QuickStartViewActivity::class.java))
        quickStart.findViewById<Button>(R.id.login_button_id).performClick()

        // No site saved yet: sign-in starts with the site search.
        val search = portal.launch(SiteSearchActivity::class.java, portal.nextStarted(quickStart))
        val sites = search.findViewById<RecyclerView>(R.id.sites)
        // Sites come from the backend, so the list is polled until the adapter has items.
        portal.waitUntil { sites.adapter!!.itemCount > 0 }
        search.findViewById<SearchView>(R.id.siteSearchView).setQuery("Family", false)
        // Measuring and laying out the list makes it bind rows after the filter; without this,
        // findViewHolderForAdapterPosition has no holder to return.
        sites.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        sites.layout(0, 0, 1080, 1920)
        // The query narrows the list to exactly one site.
        assertEquals(1, sites.adapter!!.itemCount)
        val row = sites.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Ixravio Family Practice", row.findViewById<TextView>(R.id.title).text.toString())

        // A site of this app without a realm signs in on the portal itself.
        row.performClick()
        val main = portal.launch(MainWebViewActivity::class.java, portal.nextStarted(search))
        assertEquals("${portal.backend.url()}portal/family?mobile_navigation=true", shadowOf(main.mWebView).lastLoadedUrl)
    }
}
