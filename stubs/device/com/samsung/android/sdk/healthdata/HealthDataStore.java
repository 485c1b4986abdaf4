// Stand-in for the Samsung Health SDK's HealthDataStore: the connection to the on-device Samsung
// Health service. Here it connects at once to the in-memory StandInHealthPlatform.
package com.samsung.android.sdk.healthdata;

import android.content.Context;

public class HealthDataStore {

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    private final ConnectionListener listener;

    public HealthDataStore(Context context, ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Calls the listener before returning, unlike the SDK, which connects asynchronously and calls
     * back later.
     */
    public void connectService() {
        HealthConnectionErrorResult error = StandInHealthPlatform.connectionError();
        if (error == null) {
            listener.onConnected();
        } else {
            listener.onConnectionFailed(error);
        }
    }

    public void disconnectService() {
        listener.onDisconnected();
    }
}
