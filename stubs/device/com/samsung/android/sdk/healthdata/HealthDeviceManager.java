// Stand-in for the Samsung Health SDK's HealthDeviceManager: looks up the devices known to
// StandInHealthPlatform.
package com.samsung.android.sdk.healthdata;

public class HealthDeviceManager {

    public HealthDeviceManager(HealthDataStore store) {
    }

    public HealthDevice getDeviceByUuid(String uuid) {
        return StandInHealthPlatform.device(uuid);
    }

    public HealthDevice getLocalDevice() {
        return StandInHealthPlatform.device(StandInHealthPlatform.LOCAL_DEVICE_UUID);
    }
}
