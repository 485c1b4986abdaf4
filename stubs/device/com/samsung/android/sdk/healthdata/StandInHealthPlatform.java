// Stand-in for the Samsung Health platform on the device (the Samsung Health app's data service
// that the SDK classes in this package talk to). Not part of the SDK: a test or the run uses it to
// set what the user grants, to put data rows in, and to see which data types are observed.
package com.samsung.android.sdk.healthdata;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class StandInHealthPlatform {

    public static final String LOCAL_DEVICE_UUID = "local-device";

    private static final Map<String, List<Map<String, Object>>> rows = new HashMap<>();
    private static final Map<HealthDataObserver, String> observers = new HashMap<>();
    private static final Map<String, HealthDevice> devices = new HashMap<>();
    private static final Set<String> grantedWhenAsked = new HashSet<>();
    private static final Set<String> granted = new HashSet<>();
    private static HealthConnectionErrorResult connectionError;
    private static RuntimeException observerError;

    static {
        reset();
    }

    /** Forgets all data, permissions, observers and devices; only this phone remains. */
    public static synchronized void reset() {
        rows.clear();
        observers.clear();
        devices.clear();
        grantedWhenAsked.clear();
        granted.clear();
        connectionError = null;
        observerError = null;
        addDevice(new HealthDevice(LOCAL_DEVICE_UUID, "Samsung", "Phone"));
    }

    /** The user's answer to permission requests: these types are granted, any other type asked for is denied. */
    public static synchronized void grantWhenAsked(String... dataTypes) {
        grantedWhenAsked.addAll(java.util.Arrays.asList(dataTypes));
    }

    /** Makes every connect fail with this error (null to connect again). */
    public static synchronized void failConnections(HealthConnectionErrorResult error) {
        connectionError = error;
    }

    /** Makes every observer registration throw this, as the SDK does when the store can't take it (null to register again). */
    public static synchronized void failObservers(RuntimeException error) {
        observerError = error;
    }

    public static synchronized void addDevice(HealthDevice device) {
        devices.put(device.getUuid(), device);
    }

    /**
     * Stores a row of a data type, as Samsung Health does when the user or a device records data:
     * create_time and update_time (now) and datauuid are filled in when missing. Observers of the
     * type are then told.
     */
    public static void insert(String dataType, Map<String, Object> row) {
        List<HealthDataObserver> toTell = new ArrayList<>();
        synchronized (StandInHealthPlatform.class) {
            Map<String, Object> stored = new HashMap<>(row);
            long now = System.currentTimeMillis();
            if (!stored.containsKey("create_time")) stored.put("create_time", now);
            if (!stored.containsKey("update_time")) stored.put("update_time", now);
            if (!stored.containsKey("datauuid")) stored.put("datauuid", UUID.randomUUID().toString());
            if (!rows.containsKey(dataType)) rows.put(dataType, new ArrayList<Map<String, Object>>());
            rows.get(dataType).add(stored);
            for (Map.Entry<HealthDataObserver, String> entry : observers.entrySet()) {
                if (entry.getValue().equals(dataType)) toTell.add(entry.getKey());
            }
        }
        for (final HealthDataObserver observer : toTell) {
            if (observer.handler == null) {
                observer.onChange(dataType);
            } else {
                observer.handler.post(() -> observer.onChange(dataType));
            }
        }
    }

    /** The data types that have an observer now. */
    public static synchronized Set<String> observedTypes() {
        return new TreeSet<>(observers.values());
    }

    static synchronized HealthConnectionErrorResult connectionError() {
        return connectionError;
    }

    static synchronized void askUser(String dataType) {
        if (grantedWhenAsked.contains(dataType)) {
            granted.add(dataType);
        }
    }

    static synchronized boolean isGranted(String dataType) {
        return granted.contains(dataType);
    }

    static synchronized HealthDevice device(String uuid) {
        return devices.get(uuid);
    }

    static synchronized void addObserver(String dataType, HealthDataObserver observer) {
        if (observerError != null) throw observerError;
        observers.put(observer, dataType);
    }

    static synchronized void removeObserver(HealthDataObserver observer) {
        observers.remove(observer);
    }

    /** The rows of a data type that match the filter (all of them without one), with every column any of them has. */
    static synchronized Cursor query(String dataType, HealthDataResolver.Filter filter) {
        List<Map<String, Object>> matched = new ArrayList<>();
        Set<String> columns = new TreeSet<>();
        List<Map<String, Object>> stored = rows.get(dataType);
        if (stored != null) {
            for (Map<String, Object> row : stored) {
                if (filter == null || filter.matches(row)) {
                    matched.add(row);
                    columns.addAll(row.keySet());
                }
            }
        }
        // Columns come only from the matched rows. A property that no matched row holds is absent
        // (getColumnIndex gives -1), and no match gives a cursor with no columns. The SDK's cursor
        // has the data type's properties as columns.
        String[] names = columns.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(names);
        for (Map<String, Object> row : matched) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }
}
