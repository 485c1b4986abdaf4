/*
 * Robolectric tests of SiteSearchActivity, run against a local Backend stub. They cover the sites
 * the server lists, filtering by the search text, and what a tap on a site does: select it and
 * open the portal, offer onboarding before sign-in, or open another app's store page. They also
 * cover the add-site flow reached from change site, and the error dialog shown when loading fails.
 * Most tests go through open(), which points the server preferences at the backend, clears a
 * shared static, builds the activity and waits for rows. Each test instance starts its own
 * backend, and stop() shuts it in @After.
 */
package com.ixravio.healthelife_android.presenter

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.until
import com.ixravio.healthelife_android.util.SiteChangeUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class SiteSearchActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = Backend.start()

    @After
    fun stop() = backend.stop()

    /**
     * Both the mobile server URL and the prod-test URL point at the same origin, so the list comes
     * from this backend whichever one the activity reads; isChangingSite goes in as an intent
     * extra.
     */
    private fun open(isChangingSite: Boolean = false): SiteSearchActivity {
        HLSharePreference.setHLMobileServerUrl(backend.origin(), app)
        HLSharePreference.setProdTestMobileServerUrl(backend.origin(), app)
        // A static that outlives other tests' signed-in portals in this sandbox.
        HLBaseWebViewClient.isCloudSessionCookiePresent = false
        val search = Robolectric.buildActivity(SiteSearchActivity::class.java,
            Intent(app, SiteSearchActivity::class.java).putExtra("isChangingSite", isChangingSite)).setup().get()
        // Returns only once the adapter holds at least one item, so tests that read rows right
        // after open() never see an empty list.
        until { list(search).adapter!!.itemCount > 0 }
        return search
    }

    private fun list(search: SiteSearchActivity) = search.findViewById<RecyclerView>(R.id.sites)

    /**
     * Reads the titles of laid-out child views, so it counts only rows attached to the
     * RecyclerView, not every adapter item.
     */
    private fun titles(search: SiteSearchActivity) =
        rows(list(search)).map { it.findViewById<TextView>(R.id.title).text.toString() }

    /**
     * first throws if no laid-out row has this exact title, which fails the test at the tap.
     */
    private fun row(search: SiteSearchActivity, name: String) = rows(list(search)).first {
        it.findViewById<TextView>(R.id.title).text.toString() == name
    }

    @Test
    fun searchListsTheServersSitesAndFiltersFromThreeLetters() {
        val search = open()
        val all = listOf("Ixravio Community Clinic", "Ixravio Family Practice", "Ixravio General Hospital", "St. Luke's Health")
        assertEquals(all, titles(search))
        val query = search.findViewById<SearchView>(R.id.siteSearchView)
        // Submit is false, so only the query text changes. Two letters still list all four sites,
        // even though only one of them contains "cl".
        query.setQuery("cl", false)
        assertEquals(all, titles(search))
        // From "clinic" on, the list narrows to the single site whose name contains it.
        query.setQuery("clinic", false)
        assertEquals(listOf("Ixravio Community Clinic"), titles(search))
    }

    @Test
    fun tappingASiteOfThisAppSelectsItAndSignsInAnotherAppsSiteOpensItsStorePage() {
        val search = open()
        // Built with backend.url() so its URLs match what the backend served; only then can it
        // equal the model the tap stores.
        val family = storedSite("Ixravio Family Practice", backend.url())
        row(search, "Ixravio Family Practice").performClick()
        assertEquals(family, SiteChangeUtil.getSelectedSiteModel(app))
        assertEquals("", SiteChangeUtil.getSelectedRealmID(app))
        assertEquals("#0D47A1", HLSharePreference.getBrandedPrimaryColor(app))
        assertEquals("#E3F2FD", HLSharePreference.getBrandedSecondaryColor(app))
        assertTrue(HLSharePreference.getIsEAFNavEnabledBoolean(app))
        // The first tap leaves exactly one visited site, the one tapped.
        assertEquals(listOf(family), SiteChangeUtil.getVisitedSites(app))
        // nextStartedActivity removes the intent it returns, so each later call sees only
        // activities started after it.
        val portal = shadowOf(search).nextStartedActivity
        assertEquals(MainWebViewActivity::class.java.name, portal.component!!.className)
        assertEquals(family.baseUrl, portal.getStringExtra("HL_WEB_VIEW_URL"))

        // A realm site with an onboarding page offers it first; "I have an account" signs in.
        row(search, "Ixravio General Hospital").performClick()
        // Idling the main looper lets the onboarding dialog fragment commit before it is looked up
        // by tag.
        idle()
        assertEquals("realm-general-7", SiteChangeUtil.getSelectedRealmID(app))
        assertEquals("#0D3B12", HLSharePreference.getBrandedQuickStartColor(app))
        val alert = search.supportFragmentManager.findFragmentByTag("ONBOARDING_DIALOG") as DialogFragment
        (alert.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        val login = shadowOf(search).nextStartedActivity
        assertEquals(LoginWebViewActivity::class.java.name, login.component!!.className)
        // The default is true, so this passes only if the activity put false in explicitly.
        assertFalse(login.getBooleanExtra("shouldShowOnboarding", true))

        row(search, "St. Luke's Health").performClick()
        val store = shadowOf(search).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.mystlukes.play"), store.data)
        // The realm ID is still the General Hospital one, showing that a tap on another app's site
        // changes no selection.
        assertEquals("realm-general-7", SiteChangeUtil.getSelectedRealmID(app))
    }

    @Test
    fun openedToAddASiteATapSavesItToTheVisitedSitesAndReturnsToChangeSite() {
        // Change site's Add site, with a prod-test site selected: its mobile server lists the sites.
        val general = storedSite("Ixravio General Hospital", backend.url())
        // A site is selected before the screen opens, so this test can check that the add-site tap
        // leaves that selection as it was.
        SiteChangeUtil.setSelectedSiteModel(general, app)
        val search = open(isChangingSite = true)
        row(search, "Ixravio Community Clinic").performClick()
        // In this mode the tapped site is only added to the visited list; it is not selected.
        assertEquals(listOf(storedSite("Ixravio Community Clinic", backend.url())), SiteChangeUtil.getVisitedSites(app))
        assertEquals(general, SiteChangeUtil.getSelectedSiteModel(app))
        assertEquals(SiteChangeActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)
    }

    @Test
    fun aFailedLoadTellsTheUser() {
        // The server URL points at the backend's down/ path, which this test needs to fail.
        HLSharePreference.setHLMobileServerUrl(backend.url() + "down/", app)
        val search = Robolectric.buildActivity(SiteSearchActivity::class.java).setup().get()
        // The error dialog arrives after the load fails, so wait for its fragment, then idle so
        // the dialog's views exist before its message is read.
        until { search.supportFragmentManager.findFragmentByTag("dialog") != null }
        idle()
        val alert = (search.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog!!
        assertEquals(app.getString(R.string.TRY_AGAIN_SYSTEM_ERROR_MESSAGE),
            alert.findViewById<TextView>(android.R.id.message).text.toString())
    }
}
