// Stand-in for the Samsung Health SDK's HealthConnectionErrorResult: why a connection failed.
package com.samsung.android.sdk.healthdata;

public class HealthConnectionErrorResult {

    private final int errorCode;
    private final boolean hasResolution;

    public HealthConnectionErrorResult(int errorCode, boolean hasResolution) {
        this.errorCode = errorCode;
        this.hasResolution = hasResolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return hasResolution;
    }
}
