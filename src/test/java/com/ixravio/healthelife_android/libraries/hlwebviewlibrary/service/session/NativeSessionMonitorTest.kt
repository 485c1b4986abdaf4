/*
 * Tests how NativeSessionMonitor keeps the portal session alive while a native screen holds
 * control, and how it reports an expired session. Setup builds a real activity whose content is a
 * WebView with controllable focus. It points the push registration host at a MockWebServer with a
 * session cookie and injects a test-driven process lifecycle and a ManualTimer. It also subscribes
 * a listener that seizes control when a native screen starts. Heartbeats never run on their own: a
 * test runs the recorded timer task and then idles the main looper so the monitor's posted
 * callbacks have run before it asserts.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.session

import android.content.Context
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application.ApplicationActivity
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Its own sandbox: the expiry event is process-wide, and keep-alive timers of other tests'
// web views must not reach it.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["okhttp3.mockwebserver"])
class NativeSessionMonitorTest {

    /** Records what the keep-alive schedules; the test runs the heartbeat itself. */
    class ManualTimer : Timer() {
        /**
         * One (delay, period) pair per schedule call, in milliseconds; 0 to 60_000 means start at
         * once and repeat every minute.
         */
        val schedules = mutableListOf<Pair<Long, Long>>()
        /**
         * The latest scheduled task; running it before any schedule throws because it is lateinit.
         */
        lateinit var task: TimerTask
        /**
         * super is not called, so the task never runs on a timer thread; only the test runs it.
         */
        override fun schedule(task: TimerTask, delay: Long, period: Long) {
            schedules += delay to period
            this.task = task
        }
    }

    /** Robolectric's WebView can't take focus; this one is told when it has it. */
    class FocusWebView(context: Context) : WebView(context) {
        var focused = false
        /**
         * Robolectric can't give a view focus, so the test sets this flag instead.
         */
        override fun isFocused() = focused
    }

    /** The process lifecycle, driven by the test. */
    private val process = object : LifecycleOwner {
        // A registry the test moves through ON_RESUME and ON_PAUSE by hand.
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }

    private val server = MockWebServer()
    private val timer = ManualTimer()
    /**
     * setup() takes the activity through create, start and resume.
     */
    private val activity = Robolectric.buildActivity(ApplicationActivity::class.java).setup().get()
    /**
     * Set as content view so the web view is attached to the activity's window.
     */
    private val webView = FocusWebView(activity).also { activity.setContentView(it) }
    private val monitor = NativeSessionMonitor(activity, webView)
    private val events = mutableListOf<String>()

    @Before
    fun webViewHostSubscribes() {
        val portal = server.url("/").toString()
        HLSharePreference.setPushRegistrationHost(portal, activity)
        // The heartbeat asserts that this cookie, set for the portal URL, comes back on the
        // keep-alive request.
        CookieManager.getInstance().setCookie(portal, "iqh=s-1")
        // Resumed before injection, so the monitor starts out seeing the process in the
        // foreground.
        process.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        monitor.injectProcessLifecycle(process.registry)
        monitor.injectUnitTestTimer(timer)
        // As HLBaseWebViewActivity does: a native screen takes control, an expired session logs out.
        monitor.subscribeToSessionEvents(activity, object : NativeSessionMonitor.SessionListener {
            override fun onNativeActivityStarted() {
                events += "started"
                monitor.seizeControl()
            }
            override fun onSessionExpired() {
                events += "expired"
            }
        })
    }

    @After
    fun stop() {
        // The monitor is stopped before the timer and server it uses.
        monitor.stop()
        timer.cancel()
        server.shutdown()
    }

    /**
     * Queues the response, fires the task by hand, waits for the keep-alive request and checks its
     * path and cookie.
     */
    private fun heartbeat(code: Int) {
        server.enqueue(MockResponse().setResponseCode(code))
        timer.task.run()
        // takeRequest returns null after 5 seconds without a request, and !! then fails the test.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/session/keep-alive", request.path)
        assertEquals("iqh=s-1", request.getHeader("Cookie"))
        // Idling runs whatever the monitor posted to the main thread, such as listener calls,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun nativeScreenKeepsTheSessionAliveUntilItExpires() {
        var nativeScreenExpired = false
        // The lambda is the native screen's own expiry callback, so it is checked separately from
        // the subscribed listener.
        NativeSessionMonitor.notifyNativeActivityStarted(activity) { nativeScreenExpired = true }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("started"), events)
        // Starting a native screen schedules exactly one keep-alive: immediately, then every 60
        // seconds.
        assertEquals(listOf(0L to 60_000L), timer.schedules)
        assertTrue(monitor.isKeepAliveEnabled)

        heartbeat(200)
        assertEquals(listOf("started"), events)

        // A 401 counts as expiry: both the listener and the native screen are told, and the
        // keep-alive and the background/foreground monitor are both off.
        heartbeat(401)
        assertEquals(listOf("started", "expired"), events)
        assertTrue(nativeScreenExpired)
        assertFalse(monitor.isKeepAliveEnabled)
        assertFalse(monitor.isBackgroundForegroundMonitorEnabled)
    }

    @Test
    fun heartbeatPausesInTheBackgroundUnlessTheWebViewHasFocusAndControlGoesBack() {
        // Letting the web view go back makes relinquishControl's goBack call countable.
        shadowOf(webView).setCanGoBack(true)
        monitor.seizeControl()
        // Seizing control loads about:blank into the web view.
        assertEquals("about:blank", webView.url)
        // Pausing stops the keep-alive, and resuming starts it again, adding a second schedule.
        process.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        assertFalse(monitor.isKeepAliveEnabled)
        process.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        assertTrue(monitor.isKeepAliveEnabled)
        assertEquals(listOf(0L to 60_000L, 0L to 60_000L), timer.schedules)

        // With the web view focused, it keeps the session alive itself.
        process.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        // With focus set before ON_RESUME, the monitor leaves its keep-alive off.
        webView.focused = true
        process.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        assertFalse(monitor.isKeepAliveEnabled)

        // No network is not an expired session.
        HLSharePreference.setPushRegistrationHost("http://127.0.0.1:1/", activity)
        CookieManager.getInstance().setCookie("http://127.0.0.1:1/", "iqh=s-1")
        timer.task.run()
        shadowOf(Looper.getMainLooper()).idle()
        // A failed connection produces no "expired" event, unlike the 401 above.
        assertEquals(emptyList<String>(), events)

        monitor.relinquishControl()
        // Giving control back calls goBack once and also turns off the background/foreground
        // monitor.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(monitor.isBackgroundForegroundMonitorEnabled)
    }
}
