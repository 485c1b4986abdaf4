/*
 * Pairs each API response code with the string resource to show for it. A static map built once
 * from values() lets getErrorCode turn a numeric code back into its constant.
 */
package com.ixravio.healthelife_android.enums;

import com.ixravio.healthelife_android.R;

import java.util.HashMap;
import java.util.Map;

public enum IxravioApiResponseCodes {

    REQUEST_SUCCESS(200, R.string.WELLNESS_API_CALL_SUCCESS),
    BAD_REQUEST(400, R.string.TRY_AGAIN_SYSTEM_ERROR_MESSAGE),
    /**
     * 401 and 403 share one message, and 500 and NETWORK (725) share another, so callers can't
     * tell those codes apart by their text alone.
     */
    UNAUTHORIZED(401, R.string.DEEP_LINK_FAILURE_ERROR_TEXT),
    FORBIDDEN(403, R.string.DEEP_LINK_FAILURE_ERROR_TEXT),
    NOT_FOUND_ERROR(404, R.string.WELLNESS_404_ERROR),
    INTERNAL_SERVER_ERROR(500, R.string.WELLNESS_SYSTEM_ERROR_MESSAGE),
    NETWORK(725, R.string.WELLNESS_SYSTEM_ERROR_MESSAGE);

    private final int errorCode;
    private final int errorStringResId;

    private final static Map<Integer, IxravioApiResponseCodes> errorCodeMap = new HashMap<>();

    static {
        for (IxravioApiResponseCodes errorCode : IxravioApiResponseCodes.values()) {
            errorCodeMap.put(errorCode.errorCode, errorCode);
        }
    }

    IxravioApiResponseCodes(int errorCode, int errorStringResId) {
        this.errorCode = errorCode;
        this.errorStringResId = errorStringResId;
    }

    public static IxravioApiResponseCodes getErrorCode(int errorCode) {
        // A code with no entry, such as 502, returns null, so callers must handle null.
        return errorCodeMap.get(errorCode);
    }

    public int getErrorStringResId() {
        return errorStringResId;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
