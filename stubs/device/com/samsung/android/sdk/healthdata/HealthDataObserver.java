// Stand-in for the Samsung Health SDK's HealthDataObserver: told when data of a type changes.
// Registered with StandInHealthPlatform, which calls onChange on the observer's handler.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

public abstract class HealthDataObserver {

    final Handler handler;

    public HealthDataObserver(Handler handler) {
        this.handler = handler;
    }

    public abstract void onChange(String dataTypeName);

    /**
     * Ignores the store argument, unlike the SDK, which registers the observer with that store.
     */
    public static void addObserver(HealthDataStore store, String dataType, HealthDataObserver observer) {
        StandInHealthPlatform.addObserver(dataType, observer);
    }

    public static void removeObserver(HealthDataStore store, HealthDataObserver observer) {
        StandInHealthPlatform.removeObserver(observer);
    }
}
