package com.ixravio.healthelife_android.util;

/**
 * In-memory tokens of the current sign-in, shared by the whole app process.
 */
public class AuthenticationSession {

    /**
     * Held only in memory, so it is lost when the process dies;
     * HealtheLifeUtil.performSessionCleanUp sets every field to null.
     */
    private static AuthenticationSession instance;
    private String refreshToken;
    private String grant;
    private String consumerAccessToken;

    private AuthenticationSession() {
    }

    /**
     * synchronized, so two threads asking at the same time cannot create two instances.
     */
    public static synchronized AuthenticationSession getInstance() {
        if (instance == null) {
            instance = new AuthenticationSession();
        }
        return instance;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * HealtheLifeUtil.initiateLoginFlow sets this to the same value as the consumer access token.
     */
    public String getGrant() {
        return grant;
    }

    public void setGrant(String grant) {
        this.grant = grant;
    }

    /**
     * Present only while signed in; the quick start screen uses it to tell a live session.
     */
    public String getConsumerAccessToken() {
        return consumerAccessToken;
    }

    public void setConsumerAccessToken(String consumerAccessToken) {
        this.consumerAccessToken = consumerAccessToken;
    }
}
