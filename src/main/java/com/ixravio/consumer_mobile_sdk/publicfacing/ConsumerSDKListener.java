package com.ixravio.consumer_mobile_sdk.publicfacing;

/**
 * Result of the consumer SDK's login flow.
 */
public interface ConsumerSDKListener {
    /**
     * The login flow finished and the session is ready.
     */
    void onSuccess();

    /**
     * The login flow failed.
     *
     * @param failureType - why it failed
     */
    void onFailure(String failureType);
}
