package com.belnovel.mobile.shealth;

/**
 * Errors reported to SHealthManager.SHealthListener.onError.
 */
public enum SHealthError {
    /** The Samsung Health connection failed; the user was sent to install, update, enable or open Samsung Health. */
    RESOLVING_CONNECTION_FAILED,
    /** The Samsung Health connection failed and nothing can be done about it. */
    CONNECTION_FAILED,
    /** An action or data type the Samsung Health code does not handle. */
    INVALID_DATA_TYPE
}
