/*
 * Maps Samsung Health data-type strings to read-permission keys and to the app's record
 * categories. An instance holds an array of permission keys, built either from data-type strings
 * (each becoming a READ key) or taken as given, and returns them as keys or as data-type strings.
 * Static helpers return fixed key arrays for each subscription set or record type, and map a
 * single key back to a record type. They also compute the supported data types from the parser and
 * ignore tables, optionally narrowed to the read permissions declared in the app's manifest
 * meta-data.
 */
package com.belnovel.mobile.shealth;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.samsung.android.sdk.healthdata.HealthConstants;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Record.RecordType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SHealthSubscription implements Serializable {

    /**
     * Groups of data types requested together; permissionKeysForSubscriptionSet gives each
     * constant its keys, and these groups differ from the record-type groups (BLOOD_PRESSURE
     * covers only blood pressure, while the Biometrics record type spans five types).
     */
    public enum SHealthSubscriptionSet {
        ROUTINE,
        DIABETES,
        WEIGHT,
        FITNESS,
        SLEEP,
        NUTRITION,
        BLOOD_PRESSURE
    }

    /**
     * Each constant carries the data types passed to its constructor: ROUTINE uses the daily step
     * trend type, STEP_COUNT the raw step count type.
     */
    public enum SHealthHistoricalSet {
        ROUTINE(SHealthSubscription.DAILY_STEP_COUNT),
        STEP_COUNT(HealthConstants.StepCount.HEALTH_DATA_TYPE),
        FITNESS(HealthConstants.Exercise.HEALTH_DATA_TYPE);

        public Set<String> getDataTypes() {
            return dataTypes;
        }

        /**
         * Filled once in the constructor; getDataTypes hands out this same mutable set, so a
         * caller that changes it changes the constant's data for every later user.
         */
        final Set<String> dataTypes = new HashSet<>();

        SHealthHistoricalSet(String... args) {
            dataTypes.addAll(Arrays.asList(args));
        }
    }

    /**
     * Used both as the ROUTINE permission key and as a Routine case in recordTypeForPermissionKey.
     */
    public static final String DAILY_STEP_COUNT = "com.samsung.shealth.step_daily_trend";

    /**
     * Starts empty; each constructor replaces it.
     */
    PermissionKey[] permissionKeys = new PermissionKey[0];

    /**
     * Returns the held array itself, so changes made by the caller show up in this subscription.
     */
    public PermissionKey[] permissionKeys() {
        return permissionKeys;
    }

    /**
     * Keeps only each key's data type, dropping its permission type, in the same order as
     * permissionKeys.
     */
    public String[] permissionKeyStrings() {
        ArrayList<String> keyStrings = new ArrayList<>();
        for (PermissionKey permissionKey : permissionKeys) {
            keyStrings.add(permissionKey.getDataType());
        }
        return keyStrings.toArray(new String[0]);
    }

    /**
     * Every string becomes a READ key in the same order, e.g. ("a", "b") gives two READ keys for
     * "a" then "b".
     */
    public SHealthSubscription(String... args) {
        permissionKeys = getPermissionKeysFromStrings(args);
    }

    /**
     * Stores the given array without copying, and keys may carry any permission type.
     */
    public SHealthSubscription(PermissionKey... args) {
        permissionKeys = args;
    }

    private PermissionKey[] getPermissionKeysFromStrings(String... args) {
        ArrayList<PermissionKey> permissionKeys = new ArrayList<>();
        for(String dataType : args) {
            permissionKeys.add(new PermissionKey(dataType, PermissionType.READ));
        }
        return permissionKeys.toArray(new PermissionKey[0]);
    }

    // Limits the supported types to those declared as readable in the app's manifest meta-data
    public static Set<String> getSupportedSHealthDataTypes(Context context) {
        // The full supported set is the fallback when no read entry is declared or the lookup
        // fails.
        Set<String> allTypes = getSupportedSHealthDataTypes();
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // ApplicationInfo.metaData is null when the app declares no meta-data; getString then
            // throws NullPointerException, which is caught below so all types are returned.
            String keysString = metaData.getString("com.samsung.android.health.permission.read");
            if(keysString != null) {
                // The value is a semicolon-separated list, so "A;B" yields {"A", "B"}; entries are
                // compared exactly as written, so surrounding spaces stop a type from matching.
                String[] typeStrings = keysString.split(";");
                Set<String> typeStringSet = new HashSet<>(); typeStringSet.addAll(Arrays.asList(typeStrings));
                Set<String> dataTypes = new HashSet<>();
                // Keeps the intersection: with supported {A, B, C} and declared "B;D", the result
                // is {B}, and D is dropped because it is neither parsed nor ignored.
                for(String type : allTypes) {
                    if(typeStringSet.contains(type)) dataTypes.add(type);
                }
                return dataTypes;
            }
        } catch (Exception ex) {
            // Any failure is logged and control falls through to return the unfiltered set.
            BelnovelLog.e(ex);
        }
        return allTypes;
    }

    // This method adds the ignore types to the supported list so that we can ignore these types and they dont appear to be unsupported
    public static Set<String> getSupportedSHealthDataTypes() {
        // Union of parser-backed and ignored types; a type in both tables appears once.
        Set<String> dataTypes = new HashSet<>();
        dataTypes.addAll(SHealthDataParsers.DATA_MAP.keySet());
        dataTypes.addAll(SHealthDataParsers.IGNORE_TYPES);
        return dataTypes;
    }

    public static Record.RecordType recordTypeForPermissionKey(PermissionKey key) {
        // Unknown data types reach the default and yield null, so callers must handle a missing
        // category; a null data type throws NullPointerException from the string switch.
        switch (key.getDataType()) {

            // Fitness
            case HealthConstants.Exercise.HEALTH_DATA_TYPE: return RecordType.Fitness;

            // Diabetes
            case HealthConstants.BloodGlucose.HEALTH_DATA_TYPE:
            case "com.samsung.health.hba1c":
                return RecordType.Diabetes;

            // Sleep
            case HealthConstants.Sleep.HEALTH_DATA_TYPE:
            case HealthConstants.SleepStage.HEALTH_DATA_TYPE:
                return RecordType.Sleep;

            // Weight
            case HealthConstants.Weight.HEALTH_DATA_TYPE: return RecordType.Weight;

            // Biometrics
            case HealthConstants.BloodPressure.HEALTH_DATA_TYPE:
            case HealthConstants.BodyTemperature.HEALTH_DATA_TYPE:
            case HealthConstants.HeartRate.HEALTH_DATA_TYPE:
            case HealthConstants.OxygenSaturation.HEALTH_DATA_TYPE:
            case HealthConstants.UvExposure.HEALTH_DATA_TYPE:
                return RecordType.Biometrics;

            // Nutrition
            case HealthConstants.CaffeineIntake.HEALTH_DATA_TYPE:
            case HealthConstants.Nutrition.HEALTH_DATA_TYPE:
            case HealthConstants.WaterIntake.HEALTH_DATA_TYPE:
                return RecordType.Nutrition;

            // Routine
            case HealthConstants.StepCount.HEALTH_DATA_TYPE:
            case DAILY_STEP_COUNT:
                return RecordType.Routine;

            default: return null;
        }
    }

    /**
     * Get the permission keys for a given record type.
     *
     * @param type The record type to get the keys for
     * @return An array of permission keys associated with the given type, or null if there are none
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static PermissionKey[] permissionKeysForRecordType(Record.RecordType type) {
        // Record types without a case give null, and a null type throws NullPointerException from
        // the enum switch; the Diabetes keys here include the hba1c type that the DIABETES
        // subscription set leaves out.
        switch (type) {
            case Fitness: {
                return new PermissionKey[]{
                        new PermissionKey(HealthConstants.Exercise.HEALTH_DATA_TYPE, PermissionType.READ),
                };
            }
            case Diabetes: {
                return new PermissionKey[]{
                        new PermissionKey(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, PermissionType.READ),
                        new PermissionKey("com.samsung.health.hba1c", PermissionType.READ),
                };
            }
            case Sleep: {
                return new PermissionKey[]{
                        new PermissionKey(HealthConstants.Sleep.HEALTH_DATA_TYPE, PermissionType.READ),
                        new PermissionKey(HealthConstants.SleepStage.HEALTH_DATA_TYPE, PermissionType.READ),
                };
            }
            case Weight: {
                return new PermissionKey[]{
                        new PermissionKey(HealthConstants.Weight.HEALTH_DATA_TYPE, PermissionType.READ),
                };
            }
            case Biometrics: {
                return new PermissionKey[]{
                        new PermissionKey(HealthConstants.BloodPressure.HEALTH_DATA_TYPE, PermissionType.READ),
                        new PermissionKey(HealthConstants.BodyTemperature.HEALTH_DATA_TYPE, PermissionType.READ),
                        new PermissionKey(HealthConstants.HeartRate.HEALTH_DATA_TYPE, PermissionType.READ),
                        new PermissionKey(HealthConstants.OxygenSaturation.HEALTH_DATA_TYPE, PermissionType.READ),
                        new PermissionKey(HealthConstants.UvExposure.HEALTH_DATA_TYPE, PermissionType.READ),
                };
            }
            case Nutrition: {
                return new PermissionKey[]{
                        new PermissionKey(HealthConstants.Nutrition.HEALTH_DATA_TYPE, PermissionType.READ),
                        new PermissionKey(HealthConstants.WaterIntake.HEALTH_DATA_TYPE, PermissionType.READ),
                        new PermissionKey(HealthConstants.CaffeineIntake.HEALTH_DATA_TYPE, PermissionType.READ),
                };
            }
            case Routine: {
                return new PermissionKey[]{
                        new PermissionKey(SHealthSubscription.DAILY_STEP_COUNT, PermissionType.READ),
                };
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Get the permission keys for a given subscription set.
     *
     * @param which The subscription set to get the keys for
     * @return An array of permission keys for the set, or null if there are none
     */
    public static PermissionKey[] permissionKeysForSubscriptionSet(SHealthSubscriptionSet which) {
        // Each of the seven constants has a case, so the trailing null is reached only by a
        // constant added without one; a null argument throws NullPointerException.
        switch (which) {
            case FITNESS: {
                return new PermissionKey[]{
                        new PermissionKey(HealthConstants.Exercise.HEALTH_DATA_TYPE, PermissionType.READ)
                };
            }
            // Blood glucose only, unlike the Diabetes record type, which also maps the hba1c type.
            case DIABETES: {
                return new PermissionKey[]{
                        new PermissionKey(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, PermissionType.READ)
                };
            }
            case SLEEP: {
                return new PermissionKey[]{
                        new PermissionKey(HealthConstants.Sleep.HEALTH_DATA_TYPE, PermissionType.READ),
                        new PermissionKey(HealthConstants.SleepStage.HEALTH_DATA_TYPE, PermissionType.READ)
                };
            }
            case WEIGHT: {
                return new PermissionKey[]{
                        new PermissionKey(HealthConstants.Weight.HEALTH_DATA_TYPE, PermissionType.READ)
                };
            }
            // Only blood pressure, one of the five types the Biometrics record type covers.
            case BLOOD_PRESSURE: {
                return new PermissionKey[]{
                        new PermissionKey(HealthConstants.BloodPressure.HEALTH_DATA_TYPE, PermissionType.READ)
                };
            }
            case NUTRITION: {
                return new PermissionKey[]{
                        new PermissionKey(HealthConstants.Nutrition.HEALTH_DATA_TYPE, PermissionType.READ),
                        new PermissionKey(HealthConstants.WaterIntake.HEALTH_DATA_TYPE, PermissionType.READ),
                        new PermissionKey(HealthConstants.CaffeineIntake.HEALTH_DATA_TYPE, PermissionType.READ),
                };
            }
            // Routine uses the daily step trend, not the raw step count that
            // recordTypeForPermissionKey also maps to Routine.
            case ROUTINE: {
                return new PermissionKey[]{
                        new PermissionKey(SHealthSubscription.DAILY_STEP_COUNT, PermissionType.READ)
                };
            }
        }
        return null;
    }

    /**
     * Get the data type strings of the permission keys for a given subscription set.
     *
     * @param which The subscription set to get the data types for
     */
    public static String[] permissionStringsForSubscriptionSet(SHealthSubscriptionSet which) {
        ArrayList<String> keyStrings = new ArrayList<>();
        PermissionKey[] keys = permissionKeysForSubscriptionSet(which);
        // A set with no keys yields an empty array rather than null, so callers can iterate
        // without a null check.
        if(keys != null) {
            for(PermissionKey key : keys) {
                keyStrings.add(key.getDataType());
            }
        }

        return keyStrings.toArray(new String[keyStrings.size()]);
    }

}
