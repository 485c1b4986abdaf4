/*
 * Builds a new SHealthDataSubscription for each data type, all sharing the resolver, handler and
 * manager given at construction.
 */
package com.belnovel.mobile.shealth;

import android.os.Handler;

import com.belnovel.mobile.BelnovelMobile;

/**
 * Makes the observer for a data type.
 */
class SHealthObserverProvider {

    private final SHealthDataResolver dataResolver;
    private final Handler handler;
    private final SHealthManager manager;

    SHealthObserverProvider(SHealthDataResolver dataResolver, Handler handler, SHealthManager manager) {
        this.dataResolver = dataResolver;
        this.handler = handler;
        this.manager = manager;
    }

    SHealthDataSubscription provide(String dataType) {
        // BelnovelMobile must be initialized first, because the new prefs manager opens shared
        // preferences from its context. The subscription's constructor may also store its start
        // time there.
        return new SHealthDataSubscription(dataType, dataResolver, handler, manager,
                new SHealthSharedPrefsManager(BelnovelMobile.getApplicationContext()));
    }
}
