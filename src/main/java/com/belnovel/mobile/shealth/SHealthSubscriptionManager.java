/*
 * Keeps at most one Samsung Health data observer per data type on one data store. addSubscription
 * gets a subscription from the observer provider, registers it with the store, and only then
 * records it; removeSubscription forgets it and unregisters it. Both hold the map's lock, so the
 * check-then-register and remove-then-unregister steps never interleave.
 */
package com.belnovel.mobile.shealth;

import com.samsung.android.sdk.healthdata.HealthDataObserver;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class SHealthSubscriptionManager {

    private HealthDataStore dataStore;
    private final SHealthObserverProvider observerProvider;
    /**
     * Keyed by data type; being a ConcurrentHashMap, it lets getCurrentSubscriptions read without
     * taking the lock.
     */
    private final Map<String, SHealthDataSubscription> subscriptions = new ConcurrentHashMap<>();

    SHealthSubscriptionManager(HealthDataStore dataStore, SHealthObserverProvider observerProvider) {
        this.dataStore = dataStore;
        this.observerProvider = observerProvider;
    }

    /**
     * Returns false if the type is already observed; exceptions from addObserver propagate to the
     * caller.
     */
    boolean addSubscription(String type) throws IllegalStateException, SecurityException {
        synchronized (subscriptions) {
            if(!subscriptions.containsKey(type)) {
                SHealthDataSubscription subscription = observerProvider.provide(type);
                // Entry is put after addObserver; if addObserver throws, the type is not recorded
                // and a later call registers it.
                HealthDataObserver.addObserver(getDataStore(), type, subscription);
                subscriptions.put(type, subscription);
                return true;
            }
        }
        return false;
    }

    public Set<String> getCurrentSubscriptions() {
        // Live key view: it reflects later adds and removes, and removing from it drops entries
        // without unregistering their observers.
        return subscriptions.keySet();
    }

    public HealthDataStore getDataStore() {
        return dataStore;
    }

    /**
     * Returns false for an unknown type; the entry is removed before removeObserver runs, so it is
     * gone even if that call throws.
     */
    boolean removeSubscription(String type) {
        synchronized (subscriptions) {
            SHealthDataSubscription subscription = subscriptions.remove(type);
            if(subscription != null) {
                HealthDataObserver.removeObserver(getDataStore(), subscription);
                return true;
            }
        }
        return false;
    }
}
