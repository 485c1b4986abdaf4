/*
 * Tests the change-site list: its order, the marker on the selected site, tapping to select and
 * sign in, removal in edit mode, adding a site, and what happens while signed in. open() selects
 * General, then saves General and Community as visited, in that order, and the list shows
 * Community first. After each test the static cloud-session flag and the access token are reset,
 * so a signed-in state doesn't carry over.
 */
package com.ixravio.healthelife_android.presenter

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SiteChangeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private val general = storedSite("Ixravio General Hospital")
    private val community = storedSite("Ixravio Community Clinic")

    @After
    fun endSession() {
        HLBaseWebViewClient.isCloudSessionCookiePresent = false
        AuthenticationSession.getInstance().consumerAccessToken = null
    }

    /** The change-site screen listing both sites, General selected. */
    private fun open(): ActivityController<SiteChangeActivity> {
        SiteChangeUtil.setSelectedSiteModel(general, app)
        SiteChangeUtil.saveCurrentSiteToVisitedSites(general, app)
        SiteChangeUtil.saveCurrentSiteToVisitedSites(community, app)
        return Robolectric.buildActivity(SiteChangeActivity::class.java).setup()
    }

    private fun title(row: View) = row.findViewById<TextView>(R.id.title).text.toString()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun changeSiteListsTheVisitedSitesSelectsRemovesAndAdds() {
        val controller = open()
        val screen = controller.get()
        val list = screen.findViewById<RecyclerView>(R.id.sites)
        // A lambda, so each call reads the rows again after the list changes.
        val marked = { rows(list).filter { it.findViewById<View>(R.id.primarySite).visibility == View.VISIBLE }.map(::title) }
        // Community, saved last, comes first in the list.
        assertEquals(listOf(community.name, general.name), rows(list).map(::title))
        assertEquals(listOf(general.name), marked())

        // A tap selects the site and signs in to it, on its realm's sign-in page.
        rows(list)[0].performClick()
        assertEquals(community, SiteChangeUtil.getSelectedSiteModel(app))
        val signIn = shadowOf(screen).nextStartedActivity
        assertEquals(LoginWebViewActivity::class.java.name, signIn.component!!.className)
        val login = Robolectric.buildActivity(LoginWebViewActivity::class.java, signIn).setup()
        // Community has an IdP URL, so the login web view opens its login-redirect page.
        assertTrue(shadowOf(login.get().mWebView).lastLoadedUrl.startsWith("${community.idpUrl}/login-redirect?"))
        login.destroy()
        // Pausing and resuming the screen refreshes the list, which now marks Community.
        controller.pause().resume()
        assertEquals(listOf(community.name), marked())

        // A long press enters edit mode; the selected site can't be removed, another can.
        rows(list)[1].performLongClick()
        assertTrue(rows(list).all { it.findViewById<View>(R.id.deleteButton).visibility == View.VISIBLE })
        // Row 0 is now the selected Community, so removal is refused with only an OK button.
        rows(list)[0].performClick()
        assertEquals(app.getString(R.string.CANNOT_REMOVE_SITE_BODY), latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).takeIf { it.visibility == View.VISIBLE })
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Row 1, General, can be removed; confirming drops it from the list and from the stored
        // visited sites.
        rows(list)[1].performClick()
        assertEquals(app.getString(R.string.REMOVE_SITE_BODY), latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf(community.name), rows(list).map(::title))
        assertEquals(listOf(community), SiteChangeUtil.getVisitedSites(app))

        screen.findViewById<View>(R.id.addSiteButton).performClick()
        val add = shadowOf(screen).nextStartedActivity
        assertEquals(SiteSearchActivity::class.java.name, add.component!!.className)
        // The add button starts site search with isChangingSite set to true.
        assertTrue(add.getBooleanExtra("isChangingSite", false))
    }

    @Test
    fun whileSignedInTheSameSiteSaysSoAndAnotherEndsTheSessionAndRestartsQuickStart() {
        val screen = open().get()
        val list = screen.findViewById<RecyclerView>(R.id.sites)
        // Set after open(), so the screen lists its sites while signed out and is then treated as
        // signed in.
        HLBaseWebViewClient.isCloudSessionCookiePresent = true
        AuthenticationSession.getInstance().consumerAccessToken = "access-token"

        // Row 1 is General, already selected: a snackbar says so and no screen starts.
        rows(list)[1].performClick()
        idle()
        assertEquals(app.getString(R.string.LOGGED_IN_MESSAGE),
            screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertNull(shadowOf(screen).nextStartedActivity)

        // Choosing Community selects it, clears the token and cookie flag, and starts quick start
        // again.
        rows(list)[0].performClick()
        assertEquals(community, SiteChangeUtil.getSelectedSiteModel(app))
        assertNull(AuthenticationSession.getInstance().consumerAccessToken)
        assertFalse(HLBaseWebViewClient.isCloudSessionCookiePresent)
        assertEquals(QuickStartViewActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
