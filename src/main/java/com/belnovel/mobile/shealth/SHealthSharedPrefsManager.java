package com.belnovel.mobile.shealth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stored Samsung Health state: the subscribed data types, and per type the time the next read starts from.
 */
class SHealthSharedPrefsManager {

    private static final String PREFS_NAME = "shealth_prefs";
    private static final String KEY_SUBSCRIPTIONS = "subscriptions";
    private static final String KEY_NEXT_READ = "next_read_";

    private final SharedPreferences prefs;

    SHealthSharedPrefsManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    Set<String> getSHealthSubscriptions() {
        // Copied, because the set returned by getStringSet must not be modified;
        // addSHealthSubscriptions changes the copy.
        return new HashSet<>(prefs.getStringSet(KEY_SUBSCRIPTIONS, Collections.<String>emptySet()));
    }

    void addSHealthSubscriptions(String... dataTypes) {
        Set<String> subscriptions = getSHealthSubscriptions();
        // Adds to the stored set: duplicates collapse, and no type is ever removed here.
        subscriptions.addAll(Arrays.asList(dataTypes));
        prefs.edit().putStringSet(KEY_SUBSCRIPTIONS, subscriptions).apply();
    }

    /**
     * @return the update time (epoch ms) from which the data type's next read starts, or 0 if it was never set
     */
    long getNextReadTime(String dataType) {
        // 0 means never set; SHealthDataSubscription then starts from the time it is created.
        return prefs.getLong(KEY_NEXT_READ + dataType, 0);
    }

    void setNextReadTime(String dataType, long time) {
        prefs.edit().putLong(KEY_NEXT_READ + dataType, time).apply();
    }
}
