package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.session

import android.content.Context
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.LiveDataEvent
import java.util.Timer
import kotlin.reflect.KClass

/**
 * Monitors a user's session to ensure that it is kept alive while native UI is present
 * and notifies listeners of various lifecycle events in order to handle session expirations
 * properly.
 */
class NativeSessionMonitor(private val context: Context, private val webView: WebView) {

    companion object {
        private val activityStartedEvent: LiveDataEvent<KClass<*>> = LiveDataEvent()

        /**
         * Trigger notifications to all subscribed sesion listeners within the same process informing
         * them that the given native activity has started, and subscribe the caller to session
         * expirations.
         */
        fun notifyNativeActivityStarted(caller: LifecycleOwner, onSessionExpired: () -> Unit) {
            // Only the caller's class is posted, not the instance, so observers cannot hold a
            // reference to the activity.
            activityStartedEvent.postValue(caller::class)
            NativeKeepAlive.subscribeToSessionExpirations(caller, onSessionExpired)
        }

    }

    /**
     * Operates a separate set of functionality that works to keep the user's session active by
     * periodically sending a keep-alive call in the background while in the foreground.
     */
    internal class BackgroundForegroundMonitor(private val context: Context,
                                      private val webView: WebView,
                                      private val nativeKeepAlive: NativeKeepAlive) : LifecycleObserver {
        private var enabled: Boolean = false
        /**
         * Observes the whole process rather than one activity, so moving between activities does
         * not count as backgrounding.
         */
        private var lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle

        /**
         * Utility method that allows the injection of a custom lifecycle for activity monitoring. Only
         * used while unit testing.
         */
        fun injectProcessLifecycle(lifecycle: Lifecycle) {
            this.lifecycle = lifecycle
        }

        val isEnabled: Boolean
            get() = enabled

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onMovedToBackground() {
            // Stops heartbeats while the whole process is backgrounded, so the session can time
            // out normally.
            nativeKeepAlive.disable()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onMovedToForeground() {
            // A focused web view keeps the session alive itself, so the native heartbeat would
            // duplicate it.
            if (!webView.isFocused) {
                // The native keep-alive is only started here if the web view doesn't have focus.
                nativeKeepAlive.enable(context)
            }
        }

        /**
         * Start the background-foreground monitor.
         */
        fun start() {
            lifecycle.addObserver(this)
            enabled = true
        }

        /**
         * Stop the background-foreground monitor.
         */
        fun stop() {
            lifecycle.removeObserver(this)
            enabled = false
        }
    }

    /**
     * Handles consumer events that are important for knowing the progress of background session
     * monitoring while native UI is up.
     */
    interface SessionListener {
        fun onNativeActivityStarted()
        fun onSessionExpired()
    }

    private val keepAlive: NativeKeepAlive = NativeKeepAlive()
    private var backgroundMonitor: BackgroundForegroundMonitor = BackgroundForegroundMonitor(context, webView, keepAlive)
    private var controlSeized: Boolean = false

    private fun observeSessionEvents(owner: LifecycleOwner,
                                     onActivityStarted: () -> Unit,
                                     onSessionExpired: () -> Unit) {
        // Control is handed back to the web view before the consumer is told the session expired.
        NativeKeepAlive.subscribeToSessionExpirations(owner) {
                relinquishControl()
                onSessionExpired()
        }
        activityStartedEvent.observe(owner) {
            onActivityStarted()
        }
    }

    /**
     * Stop the native keep-alive functionality.
     */
    fun disableKeepAlive() {
        keepAlive.disable()
    }

    /**
     * Utility method that allows the injection of a custom Lifecycle for background-foreground
     * monitoring. Should typically only be used while unit testing.
     */
    fun injectProcessLifecycle(lifecycle: Lifecycle) {
        backgroundMonitor.injectProcessLifecycle(lifecycle)
    }

    /**
     * Utility method that replaces the keep-alive's internal reference to a regular timer with a
     * one that can be used and verified from within the context of UI testing.
     */
    fun injectUnitTestTimer(timer: Timer) {
        keepAlive.injectUnitTestTimer(timer)
    }

    val isBackgroundForegroundMonitorEnabled: Boolean
        get() = backgroundMonitor.isEnabled

    val isKeepAliveEnabled: Boolean
        get() = keepAlive.isEnabled

    /**
     * Give control back to the webview. This will cease all native keep alive operations and
     * restore the view to how it was when it had focus.
     */
    fun relinquishControl() {
        if (controlSeized) {
            // Return the web view to a useable state, if has not already been restored
            if (webView.originalUrl == "about:blank") {
                webView.goBack()
            }
            keepAlive.disable()
            backgroundMonitor.stop()
            controlSeized = false
        }
    }

    /**
     * Takes control away from the webview by loading a blank page in it.
     */
    fun seizeControl() {
        // Prevents loading the blank page twice, which would break the single goBack in
        // relinquishControl.
        if (!controlSeized) {
            // Blanks the web view so it stops its own session activity while native UI keeps the
            // session alive.
            webView.loadUrl("about:blank")
            keepAlive.enable(context)
            backgroundMonitor.start()
            controlSeized = true
        }
    }

    /**
     * Stop the background-foreground monitor and the keep-alive, in that order.
     */
    fun stop() {
        // The monitor is stopped first so a resume event cannot enable the keep-alive again after
        // it is disabled.
        backgroundMonitor.stop()
        keepAlive.disable()
    }

    fun subscribeToSessionEvents(lifecycleOwner: LifecycleOwner, sessionListener: SessionListener) {
        observeSessionEvents(lifecycleOwner,
                {sessionListener.onNativeActivityStarted()},
                {sessionListener.onSessionExpired()})
    }
}
