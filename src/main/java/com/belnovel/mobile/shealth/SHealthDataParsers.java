package com.belnovel.mobile.shealth;

import android.database.Cursor;

import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Record.RecordType;
import com.samsung.android.sdk.healthdata.HealthConstants;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The parser of each Samsung Health data type whose records are submitted.
 */
class SHealthDataParsers {

    /**
     * Keyed by Samsung Health data type name. A type missing here cannot be read; see
     * SHealthDataResolver.read.
     */
    static final Map<String, SHealthResultParser> DATA_MAP = new HashMap<>();

    /**
     * Supported but never submitted: raw step counts, whose steps the daily step trend already carries.
     */
    static final Collection<String> IGNORE_TYPES = Collections.singleton(HealthConstants.StepCount.HEALTH_DATA_TYPE);

    static {
        DATA_MAP.put(HealthConstants.Weight.HEALTH_DATA_TYPE, new WeightParser());
        DATA_MAP.put(HealthConstants.BloodPressure.HEALTH_DATA_TYPE, new BloodPressureParser());
        // The daily step trend, keyed by the subscription's own type name rather than a
        // HealthConstants one.
        DATA_MAP.put(SHealthSubscription.DAILY_STEP_COUNT, new DailyStepParser());
        DATA_MAP.put(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, new BloodGlucoseParser());
        DATA_MAP.put("com.samsung.health.hba1c", new Hba1cParser());
        DATA_MAP.put(HealthConstants.Exercise.HEALTH_DATA_TYPE, new ExerciseParser());
        DATA_MAP.put(HealthConstants.WaterIntake.HEALTH_DATA_TYPE, new WaterIntakeParser());
    }

    /**
     * Copies numeric columns into the record's values under the same names. A row without the
     * first column is skipped; the other columns are optional.
     */
    static class ColumnParser extends SHealthResultParser {
        private final RecordType recordType;
        private final String[] columns;

        ColumnParser(RecordType recordType, String... columns) {
            this.recordType = recordType;
            this.columns = columns;
        }

        @Override
        public Record readItem(Cursor cursor, Record existingRecord) {
            // Checked before any record is made, so a skipped row creates nothing. Null is
            // returned even when existingRecord was given.
            if (readDecimal(cursor, columns[0]) == null) {
                return null;
            }
            // Values merge into existingRecord when one is given, so a later row overwrites
            // columns of the same name.
            Record record = existingRecord != null ? existingRecord : new Record(recordType);
            for (String column : columns) {
                BigDecimal value = readDecimal(cursor, column);
                // A missing optional column adds no key, rather than a null value.
                if (value != null) {
                    record.getValues().put(column, value);
                }
            }
            return record;
        }
    }

    /** Body weight in kg. */
    static class WeightParser extends ColumnParser {
        WeightParser() { super(RecordType.Weight, "weight"); }
    }

    /** Blood pressure in mmHg, and the pulse if measured. */
    static class BloodPressureParser extends ColumnParser {
        /**
         * Systolic comes first, so a reading with only a pulse is skipped.
         */
        BloodPressureParser() { super(RecordType.Biometrics, "systolic", "diastolic", "pulse"); }
    }

    /** Steps per day, with distance (m) and calories (kcal). */
    static class DailyStepParser extends ColumnParser {
        DailyStepParser() { super(RecordType.Routine, "count", "distance", "calorie"); }
    }

    /** Blood glucose in mmol/L. */
    static class BloodGlucoseParser extends ColumnParser {
        BloodGlucoseParser() { super(RecordType.Diabetes, "glucose"); }
    }

    /** HbA1c in percent. */
    static class Hba1cParser extends ColumnParser {
        Hba1cParser() { super(RecordType.Diabetes, "hba1c"); }
    }

    /** An exercise: duration (ms), its Samsung exercise type code, calories (kcal) and distance (m). */
    static class ExerciseParser extends ColumnParser {
        /**
         * Duration comes first: an exercise without one is skipped even if it has calories or
         * distance.
         */
        ExerciseParser() { super(RecordType.Fitness, "duration", "exercise_type", "calorie", "distance"); }
    }

    /** Water drunk, in mL. */
    static class WaterIntakeParser extends ColumnParser {
        WaterIntakeParser() { super(RecordType.Nutrition, "amount"); }
    }
}
