package com.belnovel.mobile.shealth;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.record.Record;

import java.util.Arrays;
import java.util.Map;

/**
 * The app's side of the Samsung Health sync. Requests go to SHealthService as intents; the service
 * reports back here, records are submitted through the Session, and the listener is told the outcome.
 * BelnovelMobile must be initialized first.
 */
public class SHealthManager {

    /**
     * Hears the results of the Samsung Health sync. Called on the service's background thread.
     */
    public interface SHealthListener {
        void onError(SHealthError error);

        /** Records captured and submitted, counted per type. */
        void onRecords(Map<Record.RecordType, Integer> summary);

        /** The answer to a permission request: the data types granted and denied read access. */
        void onPermissionChange(String[] grantedPermissions, String[] deniedPermissions);

        /** Records read by a history fetch, counted per type. */
        void onHistoricalPull(Map<Record.RecordType, Integer> summary);
    }

    /**
     * The notification that keeps SHealthService in the foreground.
     */
    public static class NotificationParams {
        private final int id;
        private final Notification notification;

        public NotificationParams(int id, Notification notification) {
            this.id = id;
            this.notification = notification;
        }

        public int getId() {
            return id;
        }

        public Notification getNotification() {
            return notification;
        }
    }

    private static final SHealthManager INSTANCE = new SHealthManager();

    /**
     * volatile because the app sets it while the service's thread reads it.
     */
    private volatile SHealthListener listener;
    private volatile NotificationParams notificationParams;

    public static SHealthManager getInstance() {
        return INSTANCE;
    }

    /**
     * Null is allowed; every callback checks for it, and events with no listener are dropped.
     */
    public void setSHealthListener(SHealthListener listener) {
        this.listener = listener;
    }

    /**
     * @return the foreground notification, or null to run the service in the background
     */
    public NotificationParams getNotificationParams() {
        return notificationParams;
    }

    /**
     * Set this before requesting anything: startService checks it to choose how to start the
     * service.
     */
    public void setNotificationParams(NotificationParams notificationParams) {
        this.notificationParams = notificationParams;
    }

    /**
     * Asks the user for read access to the data types. The listener's onPermissionChange gets the answer.
     */
    public void addSubscriptionsForDataTypes(String... dataTypes) {
        startService("com.belnovel.mobile.shealth.requestPermissions", dataTypes);
    }

    /**
     * Observes the data types that have read access, and remembers them for observeCurrentSubscriptions.
     */
    public void requestSubscriptionsForDataTypes(String... dataTypes) {
        // Every requested type is stored, whether or not it ends up with read access.
        new SHealthSharedPrefsManager(BelnovelMobile.getApplicationContext()).addSHealthSubscriptions(dataTypes);
        startService("com.belnovel.mobile.shealth.requestSubscriptions", dataTypes);
    }

    /**
     * Observes the remembered data types again, e.g. after the app restarts.
     */
    public void observeCurrentSubscriptions() {
        startService("com.belnovel.mobile.shealth.observeSubscriptions", null);
    }

    void onError(SHealthError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    void onPermissionsChanged(String[] granted, String[] denied) {
        if (listener != null) {
            listener.onPermissionChange(granted, denied);
        }
    }

    /**
     * Submits the records under the session's user and tells the listener how many of each type.
     */
    void onRecordsCaptured(Record[] records) {
        // Each submission is asynchronous and the summary does not wait for them, so it counts
        // records captured, not records accepted.
        for (Record record : records) {
            Session.getInstance().submitRecord(record);
        }
        if (listener != null) {
            listener.onRecords(Record.createSummary(Arrays.asList(records)));
        }
    }

    void onHistoricalFetch(Map<Record.RecordType, Integer> summary) {
        if (listener != null) {
            listener.onHistoricalPull(summary);
        }
    }

    /**
     * Requires BelnovelMobile.initialize to have run, because the intent is built from its
     * application context.
     */
    private void startService(String action, String[] dataTypes) {
        Context context = BelnovelMobile.getApplicationContext();
        Intent intent = new Intent(context, SHealthService.class).setAction(action);
        if (dataTypes != null) {
            intent.putExtra("subscriptions", dataTypes);
        }
        // A service started this way must call startForeground, which it does when there are params.
        if (notificationParams != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            // startForegroundService exists only from Android O (API 26). Earlier versions, and
            // starts without params, use startService.
            context.startService(intent);
        }
    }
}
