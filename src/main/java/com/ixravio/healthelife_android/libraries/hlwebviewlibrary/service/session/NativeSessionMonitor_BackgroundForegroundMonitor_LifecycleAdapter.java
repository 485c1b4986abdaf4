/*
 * Routes androidx lifecycle events to a BackgroundForegroundMonitor: ON_RESUME calls its
 * onMovedToForeground, ON_PAUSE calls its onMovedToBackground, and every other event is ignored.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.session;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class NativeSessionMonitor_BackgroundForegroundMonitor_LifecycleAdapter implements GeneratedAdapter {
    /**
     * The monitor that each handled event is forwarded to; the constructor sets it once.
     */
    final NativeSessionMonitor.BackgroundForegroundMonitor receiver;

    NativeSessionMonitor_BackgroundForegroundMonitor_LifecycleAdapter(NativeSessionMonitor.BackgroundForegroundMonitor backgroundForegroundMonitor) {
        this.receiver = backgroundForegroundMonitor;
    }

    @Override
    public void callMethods(LifecycleOwner lifecycleOwner, Lifecycle.Event event, boolean onAny, MethodCallsLogger methodCallsLogger) {
        boolean hasLogger = methodCallsLogger != null;
        // Calls flagged onAny are skipped, so each callback runs at most once per event, from the
        // non-flagged dispatch only.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            // With a logger, the callback runs only if approveCall allows it for this method name;
            // without a logger it always runs.
            if (!hasLogger || methodCallsLogger.approveCall("onMovedToForeground", 1)) {
                this.receiver.onMovedToForeground();
            }
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || methodCallsLogger.approveCall("onMovedToBackground", 1)) {
                this.receiver.onMovedToBackground();
            }
        }
    }
}
