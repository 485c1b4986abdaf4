package com.ixravio.healthelife_android.presenter

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixravio.healthelife_android.R
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The main web view on a site of the backend stand-in (opened through [PortalHarness]) and its
 * native navigation as a user sees and taps it: the bottom tabs and the rows of the shown list.
 */
class NavPortal(siteName: String) {
    /**
     * Each NavPortal owns its own harness, so its backend and screens end with stop.
     */
    val harness = PortalHarness()
    val app = harness.app
    val backend = harness.backend
    val site = harness.site(siteName)
    /**
     * The activity opens during construction, so the order of these properties matters: harness,
     * then site, then activity.
     */
    val activity = harness.openMainWebView(site)

    init {
        // Cleared on both start and stop; a path cached in another test would point at that test's
        // files folder.
        forgetFileProviderPaths()
    }

    companion object {
        /** The community clinic (EAF navigation), for a user signing in through the Ixravio IdP. */
        fun eafSite() = NavPortal("Ixravio Community Clinic")

        /** FileProvider keeps its paths per authority for the process; each test has its own files folder. */
        private fun forgetFileProviderPaths() =
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    val webView get() = activity.mWebView
    val navigation: BottomNavigationView get() = activity.findViewById(R.id.btm_navigation_view)
    val fragment: Fragment? get() = activity.supportFragmentManager.findFragmentById(R.id.rl_fl_main)

    fun findSession() = harness.pageFinishesSignedIn(webView)

    fun until(done: () -> Boolean) = harness.waitUntil(done)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets more than the 500 ms pass within which the bottom navigation ignores another tap. */
    fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    fun tap(view: View) {
        // Waits first so the tap can't land in the 500 ms the previous tap made the navigation
        // ignore.
        later()
        view.performClick()
        idle()
    }

    fun tab(id: Int) = tap(navigation.findViewById(id))

    fun tabTitles() = (0 until navigation.menu.size()).map { navigation.menu.getItem(it).title.toString() }

    /** The rows of the shown fragment's list, laid out on a phone-sized screen. */
    fun rows(): List<View> {
        idle()
        // The list is either the fragment's root RecyclerView or the downloads list inside it.
        val list = fragment!!.requireView().let { it as? RecyclerView ?: it.findViewById(R.id.downloadsList) }
        // A RecyclerView that has not been measured and laid out has no child rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Each row's title, or else the texts of its views. */
    fun rowTexts() = rows().map { (it as? TextView ?: it.findViewById<TextView?>(android.R.id.text1))?.text?.toString() ?: texts(it).joinToString(" ") }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Removing the origin leaves a path starting with "/", plus its query.
     */
    fun loadedPath(): String = shadowOf(webView).lastLoadedUrl.removePrefix(backend.origin())

    fun stop() {
        harness.stop()
        forgetFileProviderPaths()
    }
}
