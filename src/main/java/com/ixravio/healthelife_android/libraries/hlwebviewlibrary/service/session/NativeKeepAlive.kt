package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.session

import android.content.Context
import android.webkit.CookieManager
import androidx.lifecycle.LifecycleOwner
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.CompletionStatus
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.KeepAliveApi
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.LiveDataEvent
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.NRLogger
import java.util.Timer
import java.util.TimerTask

/**
 * A class for keeping the user's session alive whenever native UI is present in place of a web
 * interface.
 */
internal class NativeKeepAlive {

    companion object {
        /**
         * Shared by every instance, so an expiration detected by any keep-alive reaches all
         * subscribers.
         */
        private var sessionExpiredEvent: LiveDataEvent<Boolean> = LiveDataEvent()

        /**
         * Trigger notifications to all subscribed listeners informing them that the current session
         * has expired.
         */
        fun notifySessionExpired() {
            // postValue is used so this can be called from a background thread.
            sessionExpiredEvent.postValue(true)
        }

        /**
         * Subscribe to asynchronous session expiration events.
         */
        fun subscribeToSessionExpirations(lifecycleOwner: LifecycleOwner, onSessionExpired: () -> Unit) =
                sessionExpiredEvent.observe(lifecycleOwner) {
                    onSessionExpired()
                }
    }

    private var keepAliveEnabled: Boolean = false
    private var keepAliveTask: TimerTask? = null
    private var timer: Timer? = null
    private fun getOrCreateTimer(): Timer {
        // An injected timer is reused; otherwise one Timer is created on the first call and kept.
        return timer ?: Timer().also { timer = it }
    }

    private fun sendKeepAlive(context: Context) {
        val baseUrl = HLServiceUtil.getPortalUrl(context)
        // Forwards the web view's cookies for the portal URL so the heartbeat refreshes the same
        // session the web view uses.
        val cookieString = CookieManager.getInstance().getCookie(baseUrl)
        val headers = mapOf(
                "Cookie" to cookieString
        )

        // Redirects are not followed, so a redirect response reaches fromHttpStatus instead of
        // being treated as a success.
        val retrofit = RetrofitClient.getRetrofitInstanceNoRedirects(baseUrl, headers)
        val keepAliveService = retrofit.create(KeepAliveApi::class.java)
        val call = keepAliveService.sendHeartBeat()
        var completionStatus: CompletionStatus
        try {
            val response = call.execute()
            NRLogger.log(response, null, false)
            completionStatus = CompletionStatus.fromHttpStatus(response.code())
        } catch (exception: Throwable) {
            NRLogger.log(call, exception)
            completionStatus = CompletionStatus.fromNetworkThrowable(exception)
        }

        when (completionStatus) {
            // A network error is treated as transient and ignored, so losing connectivity never
            // ends the session; any other non-success status posts a session expiration.
            CompletionStatus.SUCCESS, CompletionStatus.NETWORK_ERROR -> {
                // no op
            }
            else -> {
                sessionExpiredEvent.postValue(true)
            }
        }
    }

    fun disable() {
        // Cancels only the task; the timer itself stays alive for the next enable.
        keepAliveTask?.cancel()
        keepAliveEnabled = false
    }

    fun enable(context: Context) {
        // Guards against scheduling a second repeating task while one is already running.
        if (!keepAliveEnabled) {
            keepAliveTask?.cancel()
            val task = object : TimerTask() {
                override fun run() {
                    sendKeepAlive(context)
                }
            }
            // Runs immediately and then every 60,000 ms (one minute), on the timer's background
            // thread, which is why the request below uses the blocking execute().
            getOrCreateTimer().schedule(task, 0, 60_000)
            keepAliveTask = task
            keepAliveEnabled = true
        }
    }

    /**
     * Utility method that replaces the internal reference to a regular timer with a one that can be
     * used and verified from within the context of UI testing.
     */
    fun injectUnitTestTimer(timer: Timer) {
        this.timer = timer
    }

    val isEnabled: Boolean
        get() = keepAliveEnabled
}
