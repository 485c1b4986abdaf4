// Stand-in for the Samsung Health SDK's HealthPermissionManager: read/write permissions per data
// type. Asking for permissions gives the answer the test or the run set in StandInHealthPlatform
// (in place of the user answering Samsung Health's permission screen).
package com.samsung.android.sdk.healthdata;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HealthPermissionManager {

    public enum PermissionType {
        /**
         * Only READ exists in this stub, while the Samsung Health SDK's PermissionType also has
         * WRITE.
         */
        READ
    }

    public static class PermissionKey {
        private final String dataType;
        private final PermissionType permissionType;

        public PermissionKey(String dataType, PermissionType permissionType) {
            this.dataType = dataType;
            this.permissionType = permissionType;
        }

        public String getDataType() {
            return dataType;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PermissionKey && ((PermissionKey) o).dataType.equals(dataType)
                    && ((PermissionKey) o).permissionType == permissionType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataType, permissionType);
        }
    }

    public static class PermissionResult {
        private final Map<PermissionKey, Boolean> resultMap;

        PermissionResult(Map<PermissionKey, Boolean> resultMap) {
            this.resultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap() {
            return resultMap;
        }
    }

    public HealthPermissionManager(HealthDataStore store) {
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
        Map<PermissionKey, Boolean> result = new HashMap<>();
        for (PermissionKey key : keys) {
            result.put(key, StandInHealthPlatform.isGranted(key.getDataType()));
        }
        return result;
    }

    /**
     * The activity is ignored here, while the SDK uses it to show its permission screen.
     */
    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
        for (PermissionKey key : keys) {
            StandInHealthPlatform.askUser(key.getDataType());
        }
        return new HealthResultHolder<>(null, new PermissionResult(isPermissionAcquired(keys)));
    }
}
