/*
 * Drives the main web view's native navigation in Robolectric through NavPortal, which opens a
 * site of the backend stub, reports the signed-in page finish and taps tabs and list rows as a
 * user would. Each test opens one portal and keeps it in the portal field, so the @After method
 * stops it even when an assertion fails partway through. The steps run in a fixed order: open,
 * findSession so the page reports a session, until to poll the main looper while server answers
 * arrive, then idle to run the UI work they posted before asserting. Retrofit's package is
 * instrumented and its platform replaced by ShadowRetrofitPlatform for every test here.
 */
package com.ixravio.healthelife_android.presenter

import com.ixravio.healthelife_android.ShadowRetrofitPlatform
import android.content.ClipboardManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlsettingslib.SettingsMainActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.DownloadsFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.NavItemsFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.NotificationsFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLTabViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["retrofit2"], shadows = [ShadowRetrofitPlatform::class])
class NativeNavigationTest {
    /**
     * Nullable because a test can fail before it opens a portal; stop() then does nothing.
     */
    private var portal: NavPortal? = null

    /**
     * Records the portal for cleanup only after NavPortal's constructor returns, so a constructor
     * failure leaves nothing to stop.
     */
    private fun open(siteName: String) = NavPortal(siteName).also { portal = it }

    private fun openEafSite() = NavPortal.eafSite().also { portal = it }

    @After
    fun stop() {
        // Ends the harness screens and the backend and clears FileProvider's cached paths, so the
        // next test starts with a fresh backend and files folder.
        portal?.stop()
    }

    @Test
    fun mobileSiteDefinitionSiteGetsItsLogoQuickNavigationAndMenus() {
        val p = open("Ixravio General Hospital")
        p.findSession()
        // A stored tenant key shows the site definition request was answered; idle then runs the
        // view updates it posted.
        p.until { HLSharePreference.getMobileSiteDefTenantKey(p.app) == "tenant-7c2e" }
        p.idle()

        // The stored logo URL is the backend's base URL with the definition's relative path
        // appended after it.
        assertEquals(p.backend.url() + "images/logo.png", HLSharePreference.getMobileSiteDefLogoUrl(p.app))
        assertTrue(p.activity.supportActionBar!!.customView is ImageView)
        assertEquals(View.VISIBLE, p.activity.findViewById<View>(R.id.web_view_ui_layout_id).visibility)
        // Home and Menu frame the definition's two quick-navigation items, so the second quick
        // item sits at index 2.
        assertEquals(listOf("Home", "Messages", "Appointments", "Menu"), p.tabTitles())

        // The second quick item loads its page path with mobile_navigation=true appended;
        // loadedPath strips the backend origin.
        p.tab(R.id.second_custom_quick_nav_item_id)
        assertEquals("/pages/scheduling/appointments?mobile_navigation=true", p.loadedPath())

        p.tab(R.id.btm_navigation_menu)
        assertTrue(p.fragment is NavItemsFragment)
        // Row 1, Messaging, has children, so tapping it replaces the list with its sub menu
        // instead of loading a page.
        assertEquals(listOf("Home", "Messaging", "Health Record", "Appointments", "Health Trackers", "Pay My Bill"), p.rowTexts())
        p.tap(p.rows()[1])
        assertEquals(listOf("Inbox", "Sent"), p.rowTexts())
        // The sub menu covers the menu beneath it.
        assertEquals(255, (p.fragment!!.requireView().background as ColorDrawable).alpha)
        // The sub menu turns on the up arrow; back pops it, and the parent list reappears with Pay
        // My Bill still last.
        assertTrue(p.activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        p.activity.onBackPressed()
        p.idle()
        assertEquals("Pay My Bill", p.rowTexts().last())
        p.tap(p.rows()[1])
        // Opening Messaging again and tapping Inbox loads that page and moves the bottom selection
        // back to Home, the tab that shows the web view.
        p.tap(p.rows()[0])
        assertEquals("/pages/messaging/inbox?mobile_navigation=true", p.loadedPath())
        assertEquals(R.id.btm_navigation_home, p.navigation.selectedItemId)

        p.tab(R.id.btm_navigation_menu)
        // Row 5 opens HLTabViewActivity with its URL in HL_WEB_VIEW_URL instead of loading in the
        // main web view.
        p.rows()[5].performClick()
        val tab = shadowOf(p.activity).nextStartedActivity
        assertEquals(HLTabViewActivity::class.java.name, tab.component!!.className)
        assertEquals("https://billing.example/pay", tab.getStringExtra("HL_WEB_VIEW_URL"))
    }

    @Test
    fun eafSiteGetsItsMenuAndNotificationsBehindTheBottomTabs() {
        val p = openEafSite()
        // These tabs are in place before findSession, unlike the site-definition tabs, which wait
        // for the server.
        assertEquals(listOf("Home", "Downloads", "Notifications", "Menu"), p.tabTitles())
        p.findSession()
        val badge = p.activity.findViewById<TextView>(R.id.badge_text_view)
        // Waits for both the badge count and the stored primary items before asserting either.
        p.until { badge.visibility == View.VISIBLE && HLSharePreference.getPrimaryNavItems(p.app).isNotEmpty() }
        // Two unread inbox messages and two upcoming appointments.
        assertEquals("4", badge.text)
        assertEquals("HealtheLife", p.activity.supportActionBar!!.title)

        p.tab(R.id.btm_navigation_notifications)
        assertTrue(p.fragment is NotificationsFragment)
        // Each notification row shows its category with its count.
        assertEquals(listOf("New messages (2)", "Upcoming appointments (2)"), p.rowTexts())
        // The selected tab shows its label; the others keep only their icons.
        val items = p.navigation.getChildAt(0) as ViewGroup
        // Child 0 of the bottom navigation is its menu view; only index 2, the Notifications tab
        // selected just before, shows child 1.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.GONE), (0 until 4).map { (items.getChildAt(it) as ViewGroup).getChildAt(1).visibility })
        // Tapping the appointments row's title loads the appointments page and returns the
        // selection to Home.
        p.tap(p.rows()[1].findViewById(R.id.notificationTitle))
        assertEquals("/pages/scheduling/appointments?mobile_navigation=true", p.loadedPath())
        assertEquals(R.id.btm_navigation_home, p.navigation.selectedItemId)

        p.tab(R.id.btm_navigation_menu)
        // This menu has four rows, not the six of the site-definition site.
        assertEquals(listOf("Home", "Messaging", "Test Results", "Pay My Bill"), p.rowTexts())
        // A second tap within half a second is ignored.
        p.later()
        // The Downloads click is taken; the Notifications click follows within 500 ms and is
        // dropped, so Downloads stays shown, selected and titled.
        p.navigation.findViewById<View>(R.id.btm_navigation_downloads).performClick()
        p.navigation.findViewById<View>(R.id.btm_navigation_notifications).performClick()
        p.idle()
        assertTrue(p.fragment is DownloadsFragment)
        assertEquals(R.id.btm_navigation_downloads, p.navigation.selectedItemId)
        assertEquals("Downloads", p.activity.supportActionBar!!.title)
    }

    @Test
    fun settingsOpenTheProfileMenuWithTheAppRows() {
        val p = open("Ixravio General Hospital")
        p.findSession()
        // Any non-empty tenant key is enough here, since only the settings menu is checked.
        p.until { HLSharePreference.getMobileSiteDefTenantKey(p.app).isNotEmpty() }
        p.idle()

        // Closed before its fade and slide are done, the page and the tabs come back.
        shadowOf(p.activity).clickMenuItem(R.id.settings)
        // Adds the settings menu right away, so back removes it while its enter animation is still
        // running.
        p.activity.supportFragmentManager.executePendingTransactions()
        p.activity.onBackPressed()
        p.later()
        assertEquals(View.VISIBLE, p.webView.visibility)
        assertEquals(View.VISIBLE, p.navigation.visibility)

        shadowOf(p.activity).clickMenuItem(R.id.settings)
        p.idle()
        assertEquals("Settings", p.activity.supportActionBar!!.title)
        assertNotNull(p.activity.supportActionBar!!.customView.findViewById<View>(R.id.sign_out_button))
        // Two profile rows come before the app's four own rows; the failed-call test below shows
        // only those four.
        assertEquals(listOf("My Profile", "Account Settings", "Change site", "App settings", "Support ID", "Delete account"), p.rowTexts())

        val supportId = p.rows()[4]
        // The first click reveals the support id in text2; the row's button then copies that exact
        // text to the clipboard.
        supportId.performClick()
        val id = supportId.findViewById<TextView>(android.R.id.text2)
        assertEquals(View.VISIBLE, id.visibility)
        assertTrue(id.text.isNotEmpty())
        supportId.findViewById<View>(R.id.button).performClick()
        assertEquals(id.text.toString(), p.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())

        // Change site and App settings start other screens; Delete account loads its page in the
        // main web view.
        p.tap(p.rows()[2])
        assertEquals(SiteChangeActivity::class.java.name, shadowOf(p.activity).nextStartedActivity.component!!.className)
        p.tap(p.rows()[3])
        assertEquals(SettingsMainActivity::class.java.name, shadowOf(p.activity).nextStartedActivity.component!!.className)
        p.tap(p.rows()[5])
        assertEquals("/account-deletion?mobile_navigation=true", p.loadedPath())
    }

    @Test
    fun aFailedNavigationCallLeavesThePortalUsable() {
        val p = open("Ixravio General Hospital")
        // With the session expired the navigation call fails, yet the web view shows, the loader
        // hides and only Home and Menu remain.
        p.backend.expireSession()
        p.findSession()
        p.until { p.navigation.visibility == View.VISIBLE }
        p.idle()

        assertEquals(View.VISIBLE, p.activity.findViewById<View>(R.id.web_view_ui_layout_id).visibility)
        assertEquals(View.GONE, p.activity.findViewById<View>(R.id.quickstart_loader_frame_layout).visibility)
        assertEquals("HealtheLife", p.activity.supportActionBar!!.title)
        assertEquals(listOf("Home", "Menu"), p.tabTitles())
        p.tab(R.id.btm_navigation_home)
        // Home loads the site's base URL exactly as stored.
        assertEquals(p.site.baseUrl, shadowOf(p.webView).lastLoadedUrl)

        // With no profile items stored, the menu lists only the app's own rows.
        shadowOf(p.activity).clickMenuItem(R.id.settings)
        p.idle()
        assertEquals(listOf("Change site", "App settings", "Support ID", "Delete account"), p.rowTexts())
    }
}
