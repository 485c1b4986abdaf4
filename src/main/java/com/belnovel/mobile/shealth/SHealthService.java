/*
 * Runs as an Android service that connects to the Samsung Health data store and carries out
 * Samsung Health requests sent to it as intents, such as permission requests, observer
 * subscriptions, removals and history fetches. onCreate builds the store, the resolver, the
 * subscription and history managers and the permission manager, all sharing one background
 * HandlerThread, and asks for a connection on that thread. onStartCommand puts each intent in
 * intentQueue, and the queue is drained through doAction once onConnected has set isConnected.
 * Results, permission changes and errors go to the SHealthManager singleton. onDestroy sets
 * tearingDown before cleanup so that a disconnect during teardown does not reconnect.
 */
package com.belnovel.mobile.shealth;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;
import com.belnovel.common.IntentHelper;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SHealthService extends Service {

	/**
	 * Created once in onCreate; onStartCommand treats a null store as "not created" and stops the
	 * service instead of queueing.
	 */
	HealthDataStore store;
	Handler handler;
	/**
	 * Owns the looper behind handler; cleanup ends it with quitSafely, so nothing posted to
	 * handler runs after the service is destroyed.
	 */
	HandlerThread handlerThread;
    SHealthDataResolver dataResolver;

    /**
     * Holds intents that arrive before the store connects. It is a concurrent queue but is also
     * locked as a whole, so an add waits while processQueue is draining.
     */
    final Queue<Intent> intentQueue = new ConcurrentLinkedQueue<>();
    HealthPermissionManager permissionManager;
    SHealthSubscriptionManager subscriptionManager;
    SHealthHistoryManager historyManager;
    /**
     * Set true only in onConnected and false on failure or disconnect; it decides whether
     * onStartCommand drains the queue at once or leaves the intent for onConnected.
     */
    boolean isConnected = false;
    /**
     * Set only in onDestroy; it stops onDisconnected from calling connectService while the service
     * is shutting down.
     */
    boolean tearingDown = false;

    private SHealthManager sHealthManager;
    private SHealthSharedPrefsManager sharedPreferencesManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Initializes Belnovel
        BelnovelMobile.getInstance().initialize(getApplicationContext());

        sHealthManager = SHealthManager.getInstance();

        // The thread must be started before getLooper is called, because the Handler needs a live
        // looper.
        handlerThread = new HandlerThread("SHealth Service Thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // Create a HealthDataStore instance and set its listener
        store = new HealthDataStore(getApplicationContext(), CONNECTION_LISTENER);
        // Request the connection to the health data store
        handler.post(new Runnable() {
            @Override
            public void run() {
                store.connectService();
            }
        });

        // Initialize SHealth dataResolver
        HealthDataResolver resolver = new HealthDataResolver(store, handler);
        // The resolver and the device manager use the same store and handler, so their callbacks
        // arrive on the service thread.
        this.dataResolver = new SHealthDataResolver(resolver, new HealthDeviceManager(store), handler);

        SHealthObserverProvider observerProvider = new SHealthObserverProvider(dataResolver, handler, SHealthManager.getInstance());
        subscriptionManager = new SHealthSubscriptionManager(store, observerProvider);
        historyManager = new SHealthHistoryManager(dataResolver);

        permissionManager = new HealthPermissionManager(store);
        sharedPreferencesManager = new SHealthSharedPrefsManager(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must come before cleanup, because cleanup disconnects the store and onDisconnected
        // checks this flag.
        tearingDown = true;
        cleanup();
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
        BelnovelLog.i("SHealth onStartCommand");

        // A sticky service that the system restarts may get a null intent; nothing is queued and
        // the system is told not to restart it for this call.
        if (intent == null) {
            return START_NOT_STICKY;
        }

		BelnovelLog.d("INTENT: "+intent.getAction());

        // Don't do anything unless the data store has been created
        if (store == null) {
            // Normally unreachable, because onCreate always assigns store; it protects against a
            // start before initialization.
            stopService(intent);
            return START_NOT_STICKY;
        }

        // Promotes the service to the foreground only when the manager has supplied notification
        // parameters; otherwise it stays a background service.
        if (sHealthManager.getNotificationParams() != null) {
            startForeground(sHealthManager.getNotificationParams().getId(), sHealthManager.getNotificationParams().getNotification());
        }

        // Queue up the intent and process the queue right away if already connected
        synchronized (intentQueue) {
            // If the store is not yet connected, the intent waits here until onConnected calls
            // processQueue.
            intentQueue.add(intent);
        }
        if (isConnected) {
            processQueue();
        }

		// Asks the system to recreate the service if it is killed, using the compatibility restart
		// mode.
		return START_STICKY_COMPATIBILITY;
	}

    final HealthDataStore.ConnectionListener CONNECTION_LISTENER = new HealthDataStore.ConnectionListener() {

        @Override
        public void onConnected() {
            BelnovelLog.i("connected");
            // Set before draining so that intents arriving from now on are processed right away by
            // onStartCommand.
            isConnected = true;
            processQueue();
        }

        @Override
        public void onConnectionFailed(HealthConnectionErrorResult error) {
            // Only resolvable errors open any UI; unresolvable ones are just logged and reported
            // as CONNECTION_FAILED.
            if (error.hasResolution()) {
                BelnovelLog.i("connection failed but can be resolved");

                Intent intent = null;
                // Only three resolvable codes map to an activity. Any other resolvable code starts
                // nothing but is still reported as RESOLVING_CONNECTION_FAILED.
                switch (error.getErrorCode()) {
                    case HealthConnectionErrorResult.PLATFORM_NOT_INSTALLED:
                    case HealthConnectionErrorResult.OLD_VERSION_PLATFORM:
                        // open the Samsung Health store page
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(isSamsungAppsEnabled() ? "samsungapps://ProductDetail/com.sec.android.app.shealth" : "market://details?id=com.sec.android.app.shealth"));
                        break;
                    case HealthConnectionErrorResult.PLATFORM_DISABLED:
                        // bring up the Samsung Health app settings
                        intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                                .setData(Uri.parse("package:com.sec.android.app.shealth"));
                        break;
                    case HealthConnectionErrorResult.USER_AGREEMENT_NEEDED:
                        // launch the Samsung Health
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.setPackage("com.sec.android.app.shealth");
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        break;
                }

                if (intent != null) {
                    // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK,
                    // because there is no calling activity task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                sHealthManager.onError(SHealthError.RESOLVING_CONNECTION_FAILED);
            } else {
                BelnovelLog.i("connection failed: " + error.getErrorCode());
                sHealthManager.onError(SHealthError.CONNECTION_FAILED);
            }

            // Queued intents are not dropped here. They remain in intentQueue until a later
            // onConnected drains them.
            isConnected = false;
        }

        @Override
        public void onDisconnected() {
            BelnovelLog.i("disconnected");
            isConnected = false;
            // Reconnects automatically after an unexpected disconnect; during teardown the flag
            // stops this.
            if (!tearingDown) {
                store.connectService();
            }
        }
    };

    /**
     * Returns false when there is no PackageManager, when the package is not installed (the lookup
     * exception is caught and logged), or when the app is disabled.
     */
    private boolean isSamsungAppsEnabled() {
        boolean enabled = false;

        PackageManager packageManager = getPackageManager();
        if (packageManager == null) {
            return false;
        }

        try {
            PackageInfo info = packageManager.getPackageInfo("com.sec.android.app.samsungapps", PackageManager.GET_META_DATA);
            enabled = info.applicationInfo.enabled;
        } catch (Exception e) {
            BelnovelLog.e(e);
        }

        return enabled;
    }

    private void notifyPermissions(Set<String> granted, Set<String> denied) {
        // Turns the sets into arrays. A data type appears once per set, but a type may end up in
        // both if it came back under different keys.
        sHealthManager.onPermissionsChanged(granted.toArray(new String[0]), denied.toArray(new String[0]));
    }

    private void doAction(Intent intent) {

        // Intents without an action are ignored without reporting an error. This check must come
        // first, because a switch on a null String throws NullPointerException.
        if (intent.getAction() == null) {
            return;
        }

		Serializable payload = intent.getSerializableExtra("subscriptions");

        // subscriptions may be null. The add, permission and remove actions check for that,
        // requestSubscriptions then observes nothing and fetchHistory reports an error.
        String[] subscriptions = IntentHelper.parseSerializable(payload, String.class, String[].class);

        String action = intent.getAction();

        switch (action) {
            case "com.belnovel.mobile.shealth.addSubscriptions":
                actionAddSubscriptions(subscriptions);
                break;
            case "com.belnovel.mobile.shealth.requestPermissions":
                actionRequestPermissions(subscriptions);
                break;
            case "com.belnovel.mobile.shealth.requestSubscriptions":
                if (subscriptions != null) {
                    actionRequestSubscriptions(new HashSet<>(Arrays.asList(subscriptions)));
                }
                break;
            case "com.belnovel.mobile.shealth.observeSubscriptions":
                // Uses the subscriptions saved in shared preferences instead of the intent
                // payload, so it re-registers observers the app already chose.
                actionRequestSubscriptions(sharedPreferencesManager.getSHealthSubscriptions());
                break;
            case "com.belnovel.mobile.shealth.removeSHealthSubscriptions":
                // Besides removing observers, this may stop the whole service when nothing is left
                // to observe.
                actionRemovePermissions(intent, subscriptions);
                break;
            case "com.belnovel.mobile.shealth.fetchHistory":
                if (subscriptions != null) {
                    actionFetchHistory(new HashSet<>(Arrays.asList(subscriptions)));
                } else {
                    sHealthManager.onError(SHealthError.INVALID_DATA_TYPE);
                }
                break;
            // Any unrecognized action is reported as INVALID_DATA_TYPE, the same error used for a
            // fetchHistory without data types.
            default:
                sHealthManager.onError(SHealthError.INVALID_DATA_TYPE);
        }
    }

    /**
     * Requests the given permissions and reports the granted and denied data types.
     */
    private void requestPermissions(Set<HealthPermissionManager.PermissionKey> pmsKeySet) {
        // Default path: the result is only reported to the manager, and no subscriptions are set
        // up.
        requestPermissions(pmsKeySet, new HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>() {
            @Override
            public void onResult(HealthPermissionManager.PermissionResult result) {
                onPermissionsAcquired(result.getResultMap());
            }
        });
    }

    /**
     * Requests the given permissions and hands the result to the listener.
     */
    private void requestPermissions(Set<HealthPermissionManager.PermissionKey> pmsKeySet,
                                    HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult> resultListener) {
        // Check which permissions are acquired
        permissionManager.isPermissionAcquired(pmsKeySet);

        // The request completes asynchronously; the listener receives the PermissionResult later
        // instead of this method returning it.
        permissionManager.requestPermissions(pmsKeySet, null)
                .setResultListener(resultListener);
    }

    /**
     * Splits the permission result into granted and denied data types and notifies the manager.
     */
    private void onPermissionsAcquired(Map<HealthPermissionManager.PermissionKey, Boolean> resultMap) {

        Set<String> mPermissionsGranted = new HashSet<>();
        Set<String> mPermissionsNotGranted = new HashSet<>();

        for (Map.Entry<HealthPermissionManager.PermissionKey, Boolean> entry : resultMap.entrySet()) {
            // Boolean.TRUE.equals counts a null map value as denied, so a missing answer never
            // shows up as granted.
            if (Boolean.TRUE.equals(entry.getValue())) {
                mPermissionsGranted.add(entry.getKey().getDataType());
            } else {
                mPermissionsNotGranted.add(entry.getKey().getDataType());
            }
        }

        notifyPermissions(mPermissionsGranted, mPermissionsNotGranted);
    }

    @Deprecated
    void actionAddSubscriptions(String[] subscriptions) {

        // Null or empty input logs an error and returns without calling the permission manager or
        // the listener.
        if (subscriptions == null || subscriptions.length < 1) {
            BelnovelLog.e("No subscriptions to add!");
            return;
        }

        Set<HealthPermissionManager.PermissionKey> pmsKeySet = new HashSet<>();

        for (final String dataType : subscriptions) {
            pmsKeySet.add(new HealthPermissionManager.PermissionKey(dataType, HealthPermissionManager.PermissionType.READ));
            BelnovelLog.d(dataType);
        }

        requestPermissions(pmsKeySet, new HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>() {
            @Override
            public void onResult(HealthPermissionManager.PermissionResult result) {
                onPermissionsAcquired(result.getResultMap());

                // Now that we've got permissions back, reregister for our subscriptions
                actionRequestSubscriptions(new HashSet<>(Arrays.asList(subscriptions)));
            }
        });
    }

    void actionRemovePermissions(Intent intent, String[] subscriptions) {
        if (subscriptions != null && subscriptions.length > 0) {
            BelnovelLog.i("have subscription types to remove");
            // The value from removeObserver is ignored; a type that was never subscribed is simply
            // skipped.
            for (final String dataType : subscriptions) {
                removeObserver(dataType);
            }
        }

        // Inside processQueue the current intent has already been polled, so an empty queue means
        // no other request is pending; only then is the service stopped.
        if (subscriptionManager.getCurrentSubscriptions().isEmpty() && intentQueue.isEmpty()) {
            BelnovelLog.i("No more permissions. Stopping SHealthService...");
            stopService(intent);
        }
    }

    void actionRequestPermissions(String[] subscriptions) {
        // Construct the individual entries that we want to request permission for
        if (subscriptions == null || subscriptions.length < 1) {
            BelnovelLog.e("No permissions to request!");
            return;
        }

        Set<HealthPermissionManager.PermissionKey> pmsKeySet = new HashSet<>();

        for (final String dataType : subscriptions) {
            pmsKeySet.add(new HealthPermissionManager.PermissionKey(dataType, HealthPermissionManager.PermissionType.READ));
            BelnovelLog.d(dataType);
        }

        if (!pmsKeySet.isEmpty()) {
            requestPermissions(pmsKeySet);
        }
    }

    void actionRequestSubscriptions(Set<String> subscriptions) {
        // An empty set does nothing. A null set would throw here, which is why the
        // requestSubscriptions case checks for null first.
        if (!subscriptions.isEmpty()) {

            // Check which permissions are acquired
            Map<HealthPermissionManager.PermissionKey,Boolean> resultMap = checkPermissions(subscriptions);

            // Iterate all permissions, and set up subscriptions for any that are allowed
            for (Map.Entry<HealthPermissionManager.PermissionKey,Boolean> entry : resultMap.entrySet()) {
                // Only granted types are subscribed. A failure for one type is logged, and the
                // loop goes on to the others.
                if (Boolean.TRUE.equals(entry.getValue())) {
                    try {
                        subscriptionManager.addSubscription(entry.getKey().getDataType());
                    } catch (Exception e) {
                        BelnovelLog.e(e);
                    }
                }
            }
        }
    }

    void cleanup() {
        if (store != null) {
            // Any failure while removing subscriptions or disconnecting is caught and logged, so
            // the handler thread still quits below.
            try {
                // Remove all active subscriptions
                for (String dataType : subscriptionManager.getCurrentSubscriptions()) {
                    subscriptionManager.removeSubscription(dataType);
                }

                // Disconnect from the Service
                store.disconnectService();
            } catch (Exception e) {
                BelnovelLog.e(e);
            }
        }

        // quitSafely lets messages already due finish and then stops the looper; later posts to
        // handler are not run.
        handlerThread.quitSafely();
    }

    /**
     * Runs the action of every queued intent.
     */
	void processQueue() {
        synchronized (intentQueue) {
            // The lock is held for the whole drain, including each doAction, so intents handled in
            // one drain run one at a time in arrival order.
            while (!intentQueue.isEmpty()) {
                Intent intent = intentQueue.poll();
                doAction(intent);
            }
        }
	}

    boolean removeObserver(String dataType) {
        // Returns the subscription manager's result unchanged; actionRemovePermissions does not
        // use it.
        return subscriptionManager.removeSubscription(dataType);
    }

    private void actionFetchHistory(Set<String> dataTypes) {
        // Both callbacks go straight to the manager. Errors from the history manager, such as a
        // bad data type, are passed on unchanged.
        historyManager.fetchHistory(dataTypes, new SHealthDataResolver.SHealthDataListener() {
            @Override
            public void onError(SHealthError error) {
                sHealthManager.onError(error);
            }

            @Override
            public void onSHealthDataResult(Collection<Record> records) {
                // Normal capture
                sHealthManager.onRecordsCaptured(records.toArray(new Record[0]));

                // History summary
                sHealthManager.onHistoricalFetch(Record.createSummary(records));
            }
        });
    }

    /**
     * Returns, per data type, whether read permission has been granted.
     */
    private Map<HealthPermissionManager.PermissionKey,Boolean> checkPermissions(Set<String> dataTypes) {
        Set<HealthPermissionManager.PermissionKey> pmsKeys = new HashSet<>();

        for (String dataType : dataTypes) {
            // Every type is checked for READ permission only, the same kind of key the request
            // methods build, so the lookups line up with earlier grants.
            pmsKeys.add(new HealthPermissionManager.PermissionKey(dataType, HealthPermissionManager.PermissionType.READ));
        }

        // Check which of the permissions are acquired
        return permissionManager.isPermissionAcquired(pmsKeys);
    }
}
