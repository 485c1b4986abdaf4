package com.ixravio.healthelife_android.libraries.hlcommonslib.util;

import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.shealth.SHealthError;
import com.belnovel.mobile.shealth.SHealthManager;

import java.util.HashMap;
import java.util.Map;

/**
 * SamsungHealthUtil.java
 *
 * Samsung Health provides a central repository for health and fitness data on your phone, acting as a central repository for all your fitness data in one place.
 */

public class SamsungHealthUtil {

    protected static Logger logger = new Logger();

    /**
     * Data types subscribed to once the permission prompt has been answered.
     */
    public static final String[] SAMSUNG_HEALTH_DATA_TYPES = {
            "com.samsung.health.weight",
            "com.samsung.health.blood_pressure",
            "com.samsung.shealth.step_daily_trend",
            "com.samsung.health.blood_glucose",
            "com.samsung.health.exercise",
            "com.samsung.health.hba1c",
            "com.samsung.health.water_intake"
    };

    public static final SHealthManager.SHealthListener SHEALTH_LISTENER = new SHealthManager.SHealthListener() {

        // One map shared by every onError call of this single listener. Each error overwrites
        // "errorLog", and logUserAction also adds its entry to this same map.
        final Map<String, Object> params = new HashMap<>();

        @Override
        public void onError(SHealthError sHealthError) {
            params.put("errorLog", sHealthError.toString());
            logger.logUserAction("SamsungHealth", "failed", params);
        }

        // Record counts from syncs are not acted on.
        @Override
        public void onRecords(Map<Record.RecordType, Integer> map) {
        }

        //Override this to handle what happens once the user has accepted (or not accepted) the permissions they will be presented with when connecting.
        @Override
        public void onPermissionChange(String[] grantedPermissions, String[] deniedPermissions) {
            //Handle changes to the permissions, here they are being logged in analytics.
            logger.logUserAction("SamsungHealth", "samsung_health_subscription_requested", null);
            //request subscriptions to data types after granted permission
            SHealthManager.getInstance().requestSubscriptionsForDataTypes(SAMSUNG_HEALTH_DATA_TYPES);

        }

        // Historical pull counts are not acted on either.
        @Override
        public void onHistoricalPull(Map<Record.RecordType, Integer> map) {
        }
    };
}
