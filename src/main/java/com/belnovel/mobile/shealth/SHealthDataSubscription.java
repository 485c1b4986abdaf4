package com.belnovel.mobile.shealth;

import android.os.Handler;

import com.belnovel.mobile.record.Record;
import com.samsung.android.sdk.healthdata.HealthDataObserver;

import java.util.Collection;

/**
 * Observes one data type. On each change it reads the rows updated since the last read and hands
 * their records to the manager, which submits them.
 */
class SHealthDataSubscription extends HealthDataObserver {

    private final String dataType;
    private final SHealthDataResolver dataResolver;
    private final SHealthManager manager;
    private final SHealthSharedPrefsManager prefs;

    SHealthDataSubscription(String dataType, SHealthDataResolver dataResolver, Handler handler,
                            SHealthManager manager, SHealthSharedPrefsManager prefs) {
        // onChange runs on this handler.
        super(handler);
        this.dataType = dataType;
        this.dataResolver = dataResolver;
        this.manager = manager;
        this.prefs = prefs;
        // Data from before the first subscription is left to the history fetch.
        if (prefs.getNextReadTime(dataType) == 0) {
            prefs.setNextReadTime(dataType, System.currentTimeMillis());
        }
    }

    /**
     * The observer serves one type, so its own dataType is read whatever name is passed in.
     */
    @Override
    public void onChange(String dataTypeName) {
        long now = System.currentTimeMillis();
        // from is the previous read's now + 1, so windows never overlap. Reads at 1000 and then at
        // 1500 cover up to 1000, then 1001–1500.
        long from = prefs.getNextReadTime(dataType);
        // Moved on before reading, so that a change arriving meanwhile does not read the same rows again.
        prefs.setNextReadTime(dataType, now + 1);
        dataResolver.read(dataType, from, now, new SHealthDataResolver.SHealthDataListener() {
            @Override
            public void onError(SHealthError error) {
                manager.onError(error);
            }

            @Override
            public void onSHealthDataResult(Collection<Record> records) {
                // Empty reads are dropped, so the manager gets no empty summary.
                if (!records.isEmpty()) {
                    manager.onRecordsCaptured(records.toArray(new Record[0]));
                }
            }
        });
    }
}
