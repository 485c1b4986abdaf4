package com.belnovel.mobile.shealth;

import android.os.Handler;

import com.belnovel.mobile.record.Record;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataResolver.Filter;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Reads Samsung Health data and turns it into Records with the data type's parser.
 */
class SHealthDataResolver {

    /**
     * Gets the records of a read, or its error. Called on the service handler.
     */
    interface SHealthDataListener {
        void onError(SHealthError error);

        void onSHealthDataResult(Collection<Record> records);
    }

    private final HealthDataResolver resolver;
    private final HealthDeviceManager deviceManager;
    private final Handler handler;

    SHealthDataResolver(HealthDataResolver resolver, HealthDeviceManager deviceManager, Handler handler) {
        this.resolver = resolver;
        this.deviceManager = deviceManager;
        this.handler = handler;
    }

    /**
     * Reads the rows of a data type whose update time is within [from, to] (epoch ms), both new and
     * updated ones. A type with no parser gives INVALID_DATA_TYPE, or no records if it is ignored.
     */
    void read(final String dataType, long from, long to, final SHealthDataListener listener) {
        final SHealthResultParser parser = SHealthDataParsers.DATA_MAP.get(dataType);
        if (parser == null) {
            // Posted rather than called at once, so the listener hears the answer on the handler,
            // after read has returned.
            handler.post(() -> {
                // An ignored type is a success with no records, so a history fetch still counts it
                // as done.
                if (SHealthDataParsers.IGNORE_TYPES.contains(dataType)) {
                    listener.onSHealthDataResult(Collections.<Record>emptyList());
                } else {
                    listener.onError(SHealthError.INVALID_DATA_TYPE);
                }
            });
            return;
        }

        // Filters on update_time rather than creation time, so edited rows are read again. Both
        // ends are inclusive.
        HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
                .setDataType(dataType)
                .setFilter(Filter.and(Filter.greaterThanEquals("update_time", from),
                        Filter.lessThanEquals("update_time", to)))
                .build();

        resolver.read(request).setResultListener(result -> {
            SHealthResultParser.SHealthResults results = parser.parse(result, deviceManager);
            List<Record> records = new ArrayList<>();
            // Created and updated rows are handled alike; the list puts created ones first.
            for (SHealthResultParser.SHealthResult created : results.created) {
                records.add(created.record);
            }
            for (SHealthResultParser.SHealthResult updated : results.updated) {
                records.add(updated.record);
            }
            listener.onSHealthDataResult(records);
        });
    }
}
