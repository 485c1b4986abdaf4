package com.belnovel.mobile.shealth;

import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Reads the recent past of data types, e.g. right after the user connects.
 */
class SHealthHistoryManager {

    /** How far back a history fetch reads. */
    static final long HISTORY_MILLIS = TimeUnit.DAYS.toMillis(30);

    private final SHealthDataResolver dataResolver;

    SHealthHistoryManager(SHealthDataResolver dataResolver) {
        this.dataResolver = dataResolver;
    }

    /**
     * Reads the data updated in the last 30 days for each type, and reports all their records in one
     * result once every type has been read. A type that fails is reported to onError and left out.
     */
    void fetchHistory(Set<String> dataTypes, final SHealthDataResolver.SHealthDataListener listener) {
        final List<Record> records = new ArrayList<>();
        // Answered at once, because with no reads nothing would ever bring the counter to zero.
        if (dataTypes.isEmpty()) {
            listener.onSHealthDataResult(records);
            return;
        }

        final long now = System.currentTimeMillis();
        // All reads answer on the service handler, one at a time, so a plain counter is enough.
        final int[] pending = {dataTypes.size()};
        for (String dataType : dataTypes) {
            // Every type reads the same window, [now - 30 days, now], and leaves the
            // subscriptions' next read times alone.
            dataResolver.read(dataType, now - HISTORY_MILLIS, now, new SHealthDataResolver.SHealthDataListener() {
                @Override
                public void onError(SHealthError error) {
                    // A failed type still counts as done, so one error does not hold back the
                    // other types' records.
                    listener.onError(error);
                    readDone();
                }

                @Override
                public void onSHealthDataResult(Collection<Record> result) {
                    records.addAll(result);
                    readDone();
                }

                private void readDone() {
                    if (--pending[0] == 0) {
                        listener.onSHealthDataResult(records);
                    }
                }
            });
        }
    }
}
