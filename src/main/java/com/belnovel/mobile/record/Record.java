package com.belnovel.mobile.record;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One health reading (a weight, a blood pressure, a day of steps, ...) to be submitted to Belnovel.
 */
public class Record {

    /**
     * The category a record is filed under.
     */
    public enum RecordType {
        Fitness,
        Diabetes,
        Sleep,
        Weight,
        Biometrics,
        Nutrition,
        Routine
    }

    private final RecordType recordType;
    /** The measured values, by name, e.g. "weight" or "systolic". */
    private final Map<String, Object> values = new HashMap<>();
    /** Other information about the reading, e.g. the user's comment. */
    private final Map<String, Object> extras = new HashMap<>();
    private Date timestamp;
    /**
     * UTC until setTimestamp replaces it. The zone changes only how the timestamp is written, not
     * the instant it stands for.
     */
    private TimeZone timeZone = TimeZone.getTimeZone("UTC");
    private String utcOffset;
    private String activityID;
    private String originalSource;
    private String intermediarySource;
    private String sourcePeripheral;

    public Record(RecordType recordType) {
        this.recordType = recordType;
    }

    /**
     * Counts records per type.
     */
    public static Map<RecordType, Integer> createSummary(Collection<Record> records) {
        // EnumMap keeps the summary in RecordType declaration order. A type with no records has no
        // entry rather than 0, and an empty collection gives an empty map.
        Map<RecordType, Integer> summary = new EnumMap<>(RecordType.class);
        for (Record record : records) {
            Integer count = summary.get(record.getRecordType());
            summary.put(record.getRecordType(), count == null ? 1 : count + 1);
        }
        return summary;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    /**
     * The live map, not a copy: parsers add values through it.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * @param timeZone the zone the timestamp is written in when the record is sent
     */
    public void setTimestamp(Date timestamp, TimeZone timeZone) {
        this.timestamp = timestamp;
        this.timeZone = timeZone;
    }

    public String getUtcOffset() {
        return utcOffset;
    }

    /**
     * @param utcOffset the offset of the user's local time when the reading was taken, e.g. "-07:00" or "Z"
     */
    public void setUtcOffset(String utcOffset) {
        this.utcOffset = utcOffset;
    }

    /**
     * @return the source's own id for the reading, so that a resubmitted reading replaces the earlier one
     */
    public String getActivityID() {
        return activityID;
    }

    public void setActivityID(String activityID) {
        this.activityID = activityID;
    }

    /** The app or maker the reading came from. */
    public void setOriginalSource(String originalSource) {
        this.originalSource = originalSource;
    }

    /** The service that passed the reading on, e.g. Samsung Health. */
    public void setIntermediarySource(String intermediarySource) {
        this.intermediarySource = intermediarySource;
    }

    /** The device or package that took the reading. */
    public void setSourcePeripheral(String sourcePeripheral) {
        this.sourcePeripheral = sourcePeripheral;
    }

    /**
     * The record as it is sent to the Belnovel API.
     */
    public JsonObject toJson() {
        Gson gson = new Gson();
        JsonObject json = new JsonObject();
        // name() is the constant as declared, e.g. "Weight", so renaming a constant changes what
        // is sent.
        json.addProperty("type", recordType.name());
        // Gson stores a null string as JSON null, so unset fields are sent as null rather than
        // left out.
        json.addProperty("activity_id", activityID);
        if (timestamp != null) {
            // A new formatter on each call, because SimpleDateFormat is not thread-safe. XXX
            // writes the zone's offset: 14:30:00.000+02:00 in a +02:00 zone, or 14:30:00.000Z in
            // UTC.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
            format.setTimeZone(timeZone);
            json.addProperty("timestamp", format.format(timestamp));
        }
        json.addProperty("utc_offset", utcOffset);
        json.addProperty("original_source", originalSource);
        json.addProperty("intermediary_source", intermediarySource);
        json.addProperty("source_peripheral", sourcePeripheral);
        json.add("values", gson.toJsonTree(values));
        json.add("extras", gson.toJsonTree(extras));
        return json;
    }
}
