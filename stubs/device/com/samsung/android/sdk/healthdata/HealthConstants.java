// Stand-in for the Samsung Health SDK's HealthConstants (com.samsung.android.sdk.healthdata, a device
// service library that is not available here): only the data type names the app uses.
package com.samsung.android.sdk.healthdata;

public final class HealthConstants {
    public static final class StepCount { public static final String HEALTH_DATA_TYPE = "com.samsung.health.step_count"; }
    public static final class Exercise { public static final String HEALTH_DATA_TYPE = "com.samsung.health.exercise"; }
    public static final class BloodGlucose { public static final String HEALTH_DATA_TYPE = "com.samsung.health.blood_glucose"; }
    public static final class Sleep { public static final String HEALTH_DATA_TYPE = "com.samsung.health.sleep"; }
    public static final class SleepStage { public static final String HEALTH_DATA_TYPE = "com.samsung.health.sleep_stage"; }
    public static final class Weight { public static final String HEALTH_DATA_TYPE = "com.samsung.health.weight"; }
    public static final class BloodPressure { public static final String HEALTH_DATA_TYPE = "com.samsung.health.blood_pressure"; }
    public static final class BodyTemperature { public static final String HEALTH_DATA_TYPE = "com.samsung.health.body_temperature"; }
    public static final class HeartRate { public static final String HEALTH_DATA_TYPE = "com.samsung.health.heart_rate"; }
    public static final class OxygenSaturation { public static final String HEALTH_DATA_TYPE = "com.samsung.health.oxygen_saturation"; }
    public static final class UvExposure { public static final String HEALTH_DATA_TYPE = "com.samsung.health.uv_exposure"; }
    public static final class CaffeineIntake { public static final String HEALTH_DATA_TYPE = "com.samsung.health.caffeine_intake"; }
    public static final class Nutrition { public static final String HEALTH_DATA_TYPE = "com.samsung.health.nutrition"; }
    public static final class WaterIntake { public static final String HEALTH_DATA_TYPE = "com.samsung.health.water_intake"; }
}
