package com.belnovel.mobile.shealth;

import android.content.pm.PackageManager;
import android.database.Cursor;

import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDevice;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;
import com.belnovel.common.DateHelper;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.threeten.bp.ZoneOffset;

/**
 * Parses HealthDataResolver requested cursors into Record objects that we can use to send to the Belnovel API
 */
abstract class SHealthResultParser {

    /**
     * Converts an offset in millis to a ZoneOffset. Samsung Health stores the offset in millis.
     * @param millis offset for timezone in milliseconds (eg TimeZone TZ -0700 would give -25,200,000)
     * @return ZoneOffset instance of offset
     */
    static ZoneOffset convertOffsetMillisToZoneOffset(int millis) {

        // 3600000 ms per hour, 60000 ms per minute
        int minutesInt = (millis % 3600000) / 60000;
        // Java's % keeps the dividend's sign, so hours and minutes share a sign, as ofHoursMinutes
        // requires. For example, -9,000,000 ms gives (-9,000,000 % 3,600,000) / 60,000 = -30
        // minutes and -2 hours, which is -02:30.
        if (minutesInt != 0) {
            return ZoneOffset.ofHoursMinutes(millis / 3600000, minutesInt);
        } else {
            // A whole-hour offset such as -25,200,000 ms leaves 0 minutes and gives ofHours(-7).
            // Any leftover seconds are dropped by the integer division.
            return ZoneOffset.ofHours(millis / 3600000);
        }
    }

    /**
     * Parse the cursors returned by a share action, but don't make any new ReadRequests to receive child components
     * @param result
     * @return
     */
    public SHealthResults parse(HealthDataResolver.ReadResult result, HealthDeviceManager deviceManager) {

        // The results from every cursor row are merged here, so an empty or null cursor returns
        // empty lists rather than null.
        SHealthResults parsedResults = new SHealthResults();

        Cursor cursor = null;
        try {
            // The cursor is closed in the finally block even if readResult throws partway through
            // the rows.
            cursor = result.getResultCursor();
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    // Each row is read on its own. A row that readItem cannot turn into a record
                    // adds nothing.
                    SHealthResults results = readResult(cursor, result.getDataType(), deviceManager);

                    // Store off for later
                    parsedResults.created.addAll(results.created);
                    parsedResults.updated.addAll(results.updated);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return parsedResults;
    }

    /**
     * Read the decimal at colName in the current cursor if present, otherwise return null
     * @param cursor
     * @param colName
     * @return
     */
    BigDecimal readDecimal(Cursor cursor, String colName) {
        final int index = cursor.getColumnIndex(colName);
        if (index >= 0 && !cursor.isNull(index)) {
            // BigDecimal.valueOf takes the double's shortest decimal form, so 0.1 comes out as
            // exactly 0.1.
            return BigDecimal.valueOf(cursor.getDouble(index));
        }
        return null;
    }

    /**
     * Read the int at colName in the current cursor if present, otherwise return -1
     * @param cursor
     * @param colName
     * @return
     */
    int readInt(Cursor cursor, String colName) {
        final int index = cursor.getColumnIndex(colName);
        // -1 is returned both for a missing column and for a null value, so callers cannot tell a
        // real -1 apart from absent data.
        if (index >= 0 && !cursor.isNull(index)) {
            return cursor.getInt(index);
        }
        return -1;
    }

    /**
     * Read the long at colName in the current cursor if present, otherwise return -1
     * @param cursor
     * @param colName
     * @return
     */
    long readLong(Cursor cursor, String colName) {
        final int index = cursor.getColumnIndex(colName);
        if (index >= 0 && !cursor.isNull(index)) {
            return cursor.getLong(index);
        }
        return -1;
    }

    /**
     * Convenience method for reading a specific millisecond string to Date
     * @param cursor
     * @param colName
     * @return
     */
    Date readMillisecondDate(Cursor cursor, String colName) {
        final int index = cursor.getColumnIndex(colName);
        // The column holds epoch milliseconds. Date is an absolute instant, so the UTC calendar
        // does not shift the returned value.
        if (index >= 0 && !cursor.isNull(index)) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(cursor.getLong(index));
            return calendar.getTime();
        }
        return null;
    }

    /**
     * The SHealth APIs are set up such that a single SHealth "DataPoint" might return multiple results.
     * This model encapsulates that structure, as each SHealth creation/update is overloaded, and can
     * trigger sub-calls for additional information
     */
    class SHealthResult {
        final Record record;
        /**
         * The request is mutable: the child parse replaces it after each child row and clears it
         * when a child read returns no rows.
         */
        private HealthDataResolver.ReadRequest additionalRequest;

        SHealthResult(Record record, HealthDataResolver.ReadRequest additionalRequest) {
            this.record = record;
            this.additionalRequest = additionalRequest;
        }

        HealthDataResolver.ReadRequest getAdditionalRequest() {
            return additionalRequest;
        }

        void setAdditionalRequest(HealthDataResolver.ReadRequest request) {
            this.additionalRequest = request;
        }
    }

    /**
     * Convenience class that contains pre-separated Add, Update records
     */
    static class SHealthResults {
        public final List<SHealthResult> created = new ArrayList<>();
        public final List<SHealthResult> updated = new ArrayList<>();
    }

    /**
     * Read a single cursor into a result set
     * @param cursor
     * @param dataTypeName
     * @return
     */
    public SHealthResults readResult(Cursor cursor, String dataTypeName, HealthDeviceManager deviceManager) {

        // A null existingRecord tells readItem to build a new record. A null result means the row
        // is skipped and both lists stay empty.
        Record record = readItem(cursor, null);

        SHealthResults results = new SHealthResults();

        if (record != null) {

            String comment = readString(cursor, "comment");
            if (comment != null && ! comment.isEmpty()) {
                record.getExtras().put("comment", comment);
                BelnovelLog.i("Samsung Health Comment found! " + comment);
            }

            // Attempt to determine source app name. Do the best we can while this app is still running.
            //   Get the package name from the SamsungHealth record
            String packageName = readString(cursor, "pkg_name");
            // The package name is set as the peripheral first, and a non-local device's model can
            // overwrite it further down.
            if (packageName != null && ! packageName.isEmpty()) {
                record.setSourcePeripheral(packageName);
                // Then once we have the package name, try looking up the application so we can get a
                //   user-friendly name
                try {
                    final PackageManager packageManager = BelnovelMobile.getApplicationContext().getPackageManager();
                    String applicationName = (String) packageManager.getApplicationLabel(
                            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
                    // The label lookup fails when the package is no longer installed. The catch
                    // below then keeps the package name as the source.
                    record.setOriginalSource(applicationName);
                    BelnovelLog.i("Original Source: " + applicationName);
                } catch (Exception e) {
                    BelnovelLog.e(e);

                    // Fall back to the package name since we may have uninstalled the app already
                    record.setOriginalSource(packageName);
                }
            }

            // Try to capture device information if we can
            String uuid = readString(cursor, "deviceuuid");
            if (uuid != null && deviceManager != null) {
                HealthDevice device = deviceManager.getDeviceByUuid(uuid);
                // Only readings from a device other than this phone replace the app-based source
                // and peripheral with manufacturer and model.
                if (device != null && !device.getUuid().equals(deviceManager.getLocalDevice().getUuid())) {
                    String manufacturer = device.getManufacturer();
                    String model = device.getModel();

                    if (manufacturer != null && manufacturer.length() > 0) {
                        record.setOriginalSource(manufacturer);
                    }

                    if (model != null && model.length() > 0) {
                        record.setSourcePeripheral(model);
                    }
                }
            }

            record.setIntermediarySource("BelnovelMobile Samsung Health");

            // Only used for log output. It formats in the JVM's default zone.
            SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
            SimpleDateFormat utcSimpleDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
            utcSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date createDate = readMillisecondDate(cursor, "create_time");
            Date updateDate = readMillisecondDate(cursor, "update_time");
            Date startDate = readMillisecondDate(cursor, "start_time");
            Date endDate = readMillisecondDate(cursor, "end_time");
            Date dayDate = readMillisecondDate(cursor, "day_time");
            String timeoffset = readString(cursor, "time_offset");

            // NOTE: Date objects will always be in GMT! So if you want to log or display it, you must instantiate that SimpleDateFormat tied to GMT.
            //   That's why there is the localSimpleDateFormat (which is merely used for logging to identify the start time of an event)
            //   and the utcSimpleDateFormat (which IS GMT/UTC), which matches the generated record.getTimestamp()!

            String calculatedZoneOffsetString = null;

            if (timeoffset != null) {
                // time_offset is read as a string and parsed as an int. A non-numeric value throws
                // NumberFormatException, which aborts the whole parse.
                ZoneOffset zone = convertOffsetMillisToZoneOffset(Integer.valueOf(timeoffset));
                calculatedZoneOffsetString = zone.toString();
            }

            BelnovelLog.i("Samsung Health timezone offset raw: " + timeoffset);
            BelnovelLog.i("Samsung Health timezone offset converted: " + calculatedZoneOffsetString);

            // Log and apply any non-null time properties; later ones override earlier ones:
            // create_time, start_time, day_time
            if (createDate != null) {
                BelnovelLog.i("Samsung Health created at:" + localSimpleDateFormat.format(createDate));
                // These timestamps are applied in a fixed order, so the last non-null one wins:
                // day_time over start_time over create_time. end_time and update_time are never
                // used as the timestamp.
                record.setTimestamp(createDate, TimeZone.getTimeZone("UTC"));
            }

            if (startDate != null) {
                // start time is when the event started
                BelnovelLog.i("Samsung Health start time: " + localSimpleDateFormat.format(startDate));
                record.setTimestamp(startDate, TimeZone.getTimeZone("UTC"));
            }

            if (dayDate != null) {
                BelnovelLog.i("Samsung Health day time: " + localSimpleDateFormat.format(dayDate));
                record.setTimestamp(dayDate, TimeZone.getTimeZone("UTC"));
            }

            // Send it with calculatedZoneOffsetString if we have, otherwise use UTC stored version
            if (calculatedZoneOffsetString != null) {
                record.setUtcOffset(calculatedZoneOffsetString);
            } else {
                // If no offset column is present, the record's offset is UTC, formatted the same
                // way as calculated offsets.
                record.setUtcOffset(DateHelper.generateZoneOffsetFormatter().format(ZoneOffset.UTC));
            }

            BelnovelLog.i("Samsung Health final time: " + utcSimpleDateFormat.format(record.getTimestamp()));
            BelnovelLog.i("Samsung Health final time offset: " + record.getUtcOffset());

            // Determine if update or newReading based on timestamps: an update time equal to the
            // create or end time means the reading was never edited
            if (!((createDate != null && createDate.equals(updateDate)) || (endDate != null && endDate.equals(updateDate)))) {
                record.getExtras().put("shealth_is_updated", true);
                // The additional request is built while the cursor still points at this row, so
                // subclasses can read this row's values.
                results.updated.add(new SHealthResult(record, generateAdditionalRequest(dataTypeName, cursor)));
            } else {
                results.created.add(new SHealthResult(record, generateAdditionalRequest(dataTypeName, cursor)));
            }

            // The activity ID is set after the record was added to a result list. This works
            // because the list holds the same record object.
            final String dataUUID = readString(cursor, "datauuid");
            if (dataUUID != null && ! dataUUID.isEmpty()) {
                record.setActivityID(dataUUID);
            }
            BelnovelLog.i("Samsung Health captured uuid: " + record.getActivityID());
        }

        return results;
    }

    /**
     * Read the String at colName in the current cursor if present, otherwise return null
     * @param cursor
     * @param colName
     * @return
     */
    String readString(Cursor cursor, String colName) {
        final int index = cursor.getColumnIndex(colName);
        if (index >= 0 && ! cursor.isNull(index)) {
            return cursor.getString(index);
        }
        return null;
    }

    /**
     * Parse the data in the SHealth ReadResult, and then return an instance of a Record if one or more items were discovered
     * @param cursor
     * @return
     */
    abstract public Record readItem(Cursor cursor, Record existingRecord);

    /**
     * Optionally create a subsequent read request from the current cursor's data values.
     *
     * @param dataTypeName
     * @param cursor
     * @return
     */
    public HealthDataResolver.ReadRequest generateAdditionalRequest(String dataTypeName, Cursor cursor) {
        return null;
    }

    /**
     * Parse the cursors returned by a share action, including fetching additional child requests as needed
     * @param childResult
     * @param trigger
     */
    public void parse(HealthDataResolver.ReadResult childResult, SHealthResult trigger) {
        Cursor cursor = null;
        try {
            cursor = childResult.getResultCursor();
            boolean foundResults = false;

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    foundResults = true;
                    // Child rows are merged into the triggering record rather than creating new
                    // records. The return value is ignored.
                    readItem(cursor, trigger.record);
                    // Each child row overwrites the request, so only the last row's follow-up
                    // request is kept for the next round.
                    trigger.setAdditionalRequest(generateAdditionalRequest(childResult.getDataType(), cursor));
                }
            }

            // End recursive calls when there are no more results
            if (!foundResults) {
                // An empty child read clears the request, which is the only shown stop condition
                // for repeated child fetches.
                trigger.setAdditionalRequest(null);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
