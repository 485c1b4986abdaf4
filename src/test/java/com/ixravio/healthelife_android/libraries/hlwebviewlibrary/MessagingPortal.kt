package com.ixravio.healthelife_android.libraries.hlwebviewlibrary

import android.content.Context
import android.os.Looper
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections

/**
 * The portal as the messaging tests see it: a MockWebServer that answers the session probe
 * (keep-alive, alive while the stored session cookie is sent) and hands every other request to
 * [answer]. The app's settings point at it the way sign-in leaves them.
 */
class MessagingPortal(private val answer: (RecordedRequest) -> MockResponse) {
    val context: Context = RuntimeEnvironment.getApplication()

    /** Requests other than the session probes, in arrival order. */
    val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())

    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Probes are answered here and never recorded, so requests holds only the calls
                // under test.
                if (request.path == "/session/keep-alive") {
                    // The cookie must match exactly; any other or extra cookie reads as an expired
                    // session (401).
                    val alive = request.getHeader("Cookie") == SESSION_COOKIE
                    return MockResponse().setResponseCode(if (alive) 200 else 401).setBody("{}")
                }
                requests += request
                return answer(request)
            }
        }
        // Must come before init, which reads server.url. Kotlin runs property initializers and
        // init blocks in declaration order.
        start()
    }

    init {
        // The portal root comes from the push registration host (its path is dropped).
        HLSharePreference.setPushRegistrationHost(server.url("/portal").toString(), context)
        HLSharePreference.setSessionCookie(SESSION_COOKIE, context)
        HLSharePreference.setIqhCsrfCookie("csrftoken=c-1", context)
        HLSharePreference.setMessagingSessionCookie(MESSAGING_COOKIE, context)
    }

    fun shutdown() = server.shutdown()

    companion object {
        const val SESSION_COOKIE = "sessionid=s-1"
        const val MESSAGING_COOKIE = "messaging=m-1"

        fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

        fun html(body: String) = MockResponse().setHeader("Content-Type", "text/html").setBody(body)

        fun status(code: Int) = MockResponse().setResponseCode(code)

        /** Runs the posted main-thread work (LiveData posts, Dispatchers.Main). */
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs [block] off the main thread, as a screen's coroutine would, running main-thread work meanwhile. */
        fun <T> drive(block: suspend CoroutineScope.() -> T): T {
            // The block runs on IO, so this thread stays free to idle the main looper while it
            // waits.
            val result = GlobalScope.async(Dispatchers.IO, block = block)
            // Polls instead of blocking, so main-thread posts the block waits on still run. Unlike
            // until, this loop has no timeout.
            while (!result.isCompleted) {
                idle()
                Thread.sleep(5)
            }
            // One more pass for work posted just before completion.
            idle()
            // The block has already completed, so this does not wait; it rethrows any exception
            // the block threw.
            return runBlocking { result.await() }
        }

        /** Waits (running main-thread work) until [done], as for a Retrofit callback. */
        fun until(done: () -> Boolean) {
            // Ten-second cap. The final check fails the test with "timed out" instead of letting
            // it hang.
            val end = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < end) {
                idle()
                Thread.sleep(5)
            }
            assertTrue("timed out", done())
        }
    }
}
