/*
 * Robolectric tests of the tracker user lookup and the health pre-prompt in MainWebViewActivity.
 * setUp clears the static lookup flag and StandInHealthPlatform, then starts a session for an
 * earlier tracker user, so each test can see whether sign-in keeps or replaces that user. signIn
 * opens a SignedInPortal against the Backend and waits for the lookup to succeed, and prompt finds
 * the pre-prompt by tag. The tests cover a new user offered the install page and the opt-out, a
 * known user connecting from the menu, and a nav menu row without a URI that opens its child menu.
 * In the connect test, SHealthService is run by hand.
 */
package com.ixravio.healthelife_android.wellness

import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import com.belnovel.mobile.BelnovelMobile
import com.belnovel.mobile.Session
import com.belnovel.mobile.User
import com.belnovel.mobile.shealth.SHealthService
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.ShadowRetrofitPlatform
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.SamsungHealthUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.MobileSiteDefNavMenuAdapter
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SamsungHealthPrePrompt
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNavItem
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity
import com.ixravio.healthelife_android.presenter.MainWebViewActivity
import com.ixravio.healthelife_android.presenter.NavPortal
import com.ixravio.healthelife_android.presenter.SignedInPortal
import com.ixravio.healthelife_android.presenter.SignedInPortal.Companion.until
import com.samsung.android.sdk.healthdata.StandInHealthPlatform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import stubs.backend.Backend

/** The tracker user lookup and the Samsung Health prompt of the wellness app. */
@RunWith(RobolectricTestRunner::class)
class SamsungHealthPromptTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance starts its own backend; tearDown stops it.
     */
    private val backend = Backend.start()

    @Before
    fun setUp() {
        // A static flag that would outlast earlier tests, so it is cleared; otherwise signIn's
        // wait could pass before this test's lookup.
        HLBaseWebViewActivity.isValdicCallSuccess = false
        StandInHealthPlatform.reset()
        // The tracker user of an earlier sign-in on this phone.
        BelnovelMobile.getInstance().initialize(app)
        // This earlier user differs from the backend's, so a sign-in that finds a new user
        // replaces it.
        Session.getInstance().startSessionWithUser(User("org-0", "user-0", "token-0", null))
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun newTrackerUserIsOfferedSamsungHealthAndCanOptOutOfThePromptOnTheTrackersMenu() {
        val activity = signIn()
        until { prompt(activity) != null }

        // Sign-in swapped the earlier user for the backend's tracker user, which is why the prompt
        // shows.
        assertEquals(User("bn-org-7", "bn-user-42", "bn-mobile-9c1e", null), Session.getInstance().user)
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onPrepareOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.connectToSamsungHealth).isVisible)
        // Samsung Health is not installed: the prompt opens its store page.
        val install = prompt(activity)!!.requireView().findViewById<Button>(R.id.connectNowButton)
        assertEquals("Install Samsung Health", install.text.toString())
        install.performClick()
        // The install button opens the store page through the application, so it is read from the
        // app's shadow.
        assertEquals("https://play.google.com/store/apps/details?id=com.sec.android.app.shealth",
            shadowOf(app).nextStartedActivity.dataString)
        dismissPrompt(activity)

        // The health trackers menu prompts again, until the user opts out.
        openTrackersMenu(activity)
        prompt(activity)!!.requireView().findViewById<CheckBox>(R.id.optOutCheckBox).performClick()
        // Ticking the box alone stores the opt-out; dismissing is not needed for it.
        assertTrue(HLSharePreference.getSamsungHealthPrePromptOptOut(app))
        dismissPrompt(activity)
        openTrackersMenu(activity)
        // Once the opt-out is stored, the trackers menu no longer shows the prompt.
        assertNull(prompt(activity))
    }

    @Test
    fun knownTrackerUserConnectsTheSevenDataTypesFromTheMenuWhenSamsungHealthIsInstalled() {
        // With the package installed, the button reads Connect instead of Install.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.sec.android.app.shealth" })
        // The session already holds the user sign-in will find, so no prompt opens by itself.
        Session.getInstance().startSessionWithUser(User("bn-org-7", "bn-user-42", "bn-mobile-9c1e", null))
        val activity = signIn()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull("the same user is not prompted again", prompt(activity))

        shadowOf(activity).clickMenuItem(R.id.connectToSamsungHealth)
        shadowOf(Looper.getMainLooper()).idle()
        val view = prompt(activity)!!.requireView()
        // Opened from the menu, the prompt hides the opt-out box.
        assertEquals(View.GONE, view.findViewById<CheckBox>(R.id.optOutCheckBox).visibility)
        val connect = view.findViewById<Button>(R.id.connectNowButton)
        assertEquals("Connect to Samsung Health", connect.text.toString())
        // Every data type is granted as soon as it is asked for.
        StandInHealthPlatform.grantWhenAsked(*SamsungHealthUtil.SAMSUNG_HEALTH_DATA_TYPES)
        connect.performClick()

        // Android runs the service for each request; permissions granted, all seven are observed.
        val service = Robolectric.buildService(SHealthService::class.java).create()
        until {
            // Robolectric doesn't run started services itself, so each queued intent is fed to the
            // service until nextStartedService gives null; the loop repeats until seven types are
            // observed.
            generateSequence { shadowOf(app).nextStartedService }.forEach { service.withIntent(it).startCommand(0, 1) }
            StandInHealthPlatform.observedTypes().size == 7
        }
        // Compares as sorted sets, so order and duplicates in the array don't matter.
        assertEquals(SamsungHealthUtil.SAMSUNG_HEALTH_DATA_TYPES.toSortedSet(), StandInHealthPlatform.observedTypes())
        service.destroy()
    }

    @Test
    @Config(instrumentedPackages = ["retrofit2"], shadows = [ShadowRetrofitPlatform::class])
    fun onceTheTrackerUserIsFoundAMenuRowWithoutAUriOpensItsChildMenu() {
        val p = NavPortal("Ixravio General Hospital")
        p.findSession()
        // The menu is opened only once the tracker lookup has succeeded and a tenant key is
        // stored.
        p.until { HLBaseWebViewActivity.isValdicCallSuccess && HLSharePreference.getMobileSiteDefTenantKey(app).isNotEmpty() }
        p.tab(R.id.btm_navigation_menu)
        // Messaging has no page of its own, only Inbox and Sent.
        p.tap(p.rows()[1])
        assertEquals(listOf("Inbox", "Sent"), p.rowTexts())
        p.stop()
    }

    /** Signs in; once the portal session is found the tracker user is looked up. */
    private fun signIn(): MainWebViewActivity {
        val portal = SignedInPortal(backend, "Ixravio General Hospital")
        val activity = portal.open()
        // Finding the portal session is what starts the tracker user lookup.
        portal.findSession(activity)
        until { HLBaseWebViewActivity.isValdicCallSuccess }
        return activity
    }

    private fun prompt(activity: MainWebViewActivity) =
        activity.supportFragmentManager.findFragmentByTag("samsung_prompt_fragment") as SamsungHealthPrePrompt?

    private fun dismissPrompt(activity: MainWebViewActivity) {
        prompt(activity)!!.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps a Health Trackers menu item that has its own child menu. */
    private fun openTrackersMenu(activity: MainWebViewActivity) {
        val devices = MobileSiteDefNavItem("/pages/health_trackers/devices", null, "Devices", null, null, null, null)
        // A Health Trackers item with one child, Devices; it is passed to the adapter on its own.
        val trackers = MobileSiteDefNavItem("/pages/health_trackers", null, "Health Trackers", null, null, "wellness_trackers", listOf(devices))
        val adapter = MobileSiteDefNavMenuAdapter(arrayListOf(trackers))
        // The view holder is made against a view of this activity, so its row is tied to the
        // activity under test.
        val holder = adapter.createViewHolder(activity.findViewById<ViewGroup>(R.id.parentLayoutID), 0)
        adapter.bindViewHolder(holder, 0)
        holder.textView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
