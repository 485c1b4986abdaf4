/*
 * Loads proxies through Proxies.getAllProxies against a stub backend or a MockWebServer, and waits
 * for the background load to finish. It then checks the loaded list, the request that was sent,
 * the age suffix on display names, the switcher dialog and the proxy chip. Proxies keeps its
 * loaded list behind static calls, so assertions read it after the server has been stopped.
 * awaitProxies polls on the test thread without running the main looper.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application.ApplicationActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.AnyExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.configureForProxy
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.ProxySwitcherFragment
import com.mystlukes.play.R
import java.time.LocalDate
import java.time.Period
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
class ProxiesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Counts whole years from the birth date to today, so the expected names follow the current
     * date; a birth date ten years and one day ago gives 10.
     */
    private fun age(dateOfBirth: String) = Period.between(LocalDate.parse(dateOfBirth), LocalDate.now()).years

    /** Proxies load in the background; waits until [loaded] holds. */
    private fun awaitProxies(loaded: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 seconds, then asserts, so a load that never finishes
        // fails with a message.
        while (!loaded() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue("proxies not loaded", loaded())
    }

    @Test
    fun proxiesAreListedSwitchedAndShownOnAChip() {
        val backend = Backend.start()
        try {
            HLSharePreference.setHLMobileServerUrl(backend.origin(), context)
            HLSharePreference.setBaseWebUrl(backend.url(), context)
            HLSharePreference.setMessagingSessionCookie(backend.sessionCookie(), context)
            Proxies.getAllProxies("tenant-7c2e", context)
            // Waits for both the order and the demographics, since the list can be present before
            // every proxy's details have arrived.
            awaitProxies { Proxies.getProxies()?.map { it.personId } == listOf("2004", "2002", "2003") &&
                    Proxies.getProxies()!!.all { it.demographics != null } }
        } finally {
            backend.stop()
        }
        // The two same-named proxies get their ages appended, and the third name is unique, so it
        // has none.
        val names = listOf("Alex Morgan", "Sam Reyes (${age("2014-09-20")})", "Sam Reyes (${age("1950-01-11")})")

        // The switcher lists them with their initials and hands back the chosen one.
        val activity = Robolectric.buildActivity(ApplicationActivity::class.java).setup().get()
        var chosen: Proxy? = null
        val switcher = ProxySwitcherFragment().apply { itemSelectedListener = { chosen = it } }
        switcher.show(activity.supportFragmentManager, "proxies")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = switcher.dialog as AlertDialog
        val list = dialog.listView
        // Each row is built through the adapter rather than read from the ListView's children.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        assertEquals(names, rows.map { it.findViewById<TextView>(R.id.contactName).text.toString() })
        val avatars = rows.map { it.findViewById<TextView>(R.id.avatar) }
        assertEquals(listOf("A", "S", "S"), avatars.map { it.text.toString() })
        // Each initial on its proxy's own colour
        assertEquals(Proxies.getProxies()!!.map { AnyExtension.getRandomBackgroundColor(it) },
                avatars.map { (it.background as GradientDrawable).color!!.defaultColor })
        // Choosing the third row must hand back person 2003 and dismiss the dialog.
        list.performItemClick(rows[2], 2, list.adapter.getItemId(2))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2003", chosen?.personId)
        assertFalse(dialog.isShowing)

        // A chip shows the chosen proxy.
        val group = ChipGroup(activity).also { activity.setContentView(it) }
        var selected = false
        // configureForProxy puts the chip into the group, which is why the test reads it back as
        // the group's first child.
        Chip(activity).configureForProxy(chosen!!, group) { selected = true }
        val chip = group.getChildAt(0) as Chip
        // The chip uses the same display name as the switcher row, age suffix included.
        assertEquals(names[2], chip.text.toString())
        chip.performClick()
        assertTrue(selected)
    }

    @Test
    fun ageOnlyTellsApartSameNamedNeighboursWithAKnownBirthDate() {
        val server = MockWebServer()
        val details = """{"name":"ann lee","dateOfBirth":"1990-04-15","mobilePhone":"","addressLine1":"","addressLine2":"",
            "homePhone":"","city":"","country":"","state":"","postalCode":"","email":""}"""
        server.dispatcher = object : Dispatcher() {
            // The lookup returns two proxies whose names differ only in case. Details exist only
            // for person 8, and every other request gets a 404.
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path!!.startsWith("/user-proxies") -> MockResponse().setBody("""{"userProxies":[{"userId":"u1",
                    "userFirstName":"Kim","userLastName":"Lee","proxies":[{"personId":"8","firstName":"ann","lastName":"lee"},
                    {"personId":"7","firstName":"Ann","lastName":"Lee"}]}]}""")
                request.requestUrl!!.queryParameter("person_id") == "8" -> MockResponse().setBody("""{"personalDetails":$details,
                    "medicalContacts":[],"personalContacts":[],"primaryInsurance":{"subscriberName":"","responsiblePartyPhone":"",
                    "groupNumber":"","responsiblePartyName":"","insurancePlanName":"","memberNumber":""}}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        try {
            HLSharePreference.setHLMobileServerUrl(server.url("/").toString(), context)
            HLSharePreference.setBaseWebUrl("https://portal.example.org/person/1/", context)
            HLSharePreference.setMessagingSessionCookie("iqh-session=abc", context)
            Proxies.getAllProxies("tenant-1", context)
            val lookup = server.takeRequest(5, TimeUnit.SECONDS)!!
            // base_uri holds only the host of the stored base web URL, with its scheme and path
            // dropped, and the cookie is the stored messaging session cookie.
            assertEquals("/user-proxies?base_uri=portal.example.org&tenant_key=tenant-1", lookup.path)
            assertEquals("iqh-session=abc", lookup.getHeader("Cookie"))
            // Waits until the second proxy, person 8, has its demographics, since the age suffix
            // depends on them.
            awaitProxies { Proxies.getProxy(1)?.personId == "8" && Proxies.getProxy(1)?.demographics != null }
        } finally {
            server.shutdown()
        }
        // "Ann Lee" has no demographics, so no age; "ann lee" shares her name, ignoring case.
        assertEquals("Ann Lee", Proxies.getDisplayName(Proxies.getProxy(0)!!, context))
        assertEquals("ann lee (${age("1990-04-15")})", Proxies.getDisplayName(Proxies.getProxy(1)!!, context))
    }
}
