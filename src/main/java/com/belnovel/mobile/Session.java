/*
 * Keeps one shared session user, in memory and in shared preferences, and posts records under that
 * user. getUser loads the stored user lazily once BelnovelMobile is initialized, and
 * startSessionWithUser replaces it in both places. submitRecord builds each request from the user
 * and the stored server URL and sends it asynchronously. Whichever listener is set when the
 * response arrives hears the outcome.
 */
package com.belnovel.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The Belnovel session: the user that records are submitted under, kept across app starts.
 * Records are sent to the mobile server, one POST each, to
 * {@code /belnovel/{organizationId}/users/{userId}/records} with the user's access token as a bearer token.
 */
public class Session {

    private static final Session INSTANCE = new Session();
    private static final String PREFS_NAME = "belnovel_session";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient();
    private User user;
    /**
     * Volatile because it is set on the caller's thread and read in OkHttp's callback thread.
     */
    private volatile SessionListener sessionListener;

    public static Session getInstance() {
        return INSTANCE;
    }

    /**
     * @return the session's user, or null when no session has been started (the user of an earlier
     * run is read back once BelnovelMobile is initialized)
     */
    public synchronized User getUser() {
        Context context = BelnovelMobile.getApplicationContext();
        // Loading only happens when nothing is in memory and a context exists, so calls before
        // BelnovelMobile is initialized return null and a later call tries again. A stored user is
        // recognized by the user_id key alone, so its other fields may come back null.
        if (user == null && context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs.contains("user_id")) {
                user = new User(prefs.getString("organization_id", null), prefs.getString("user_id", null),
                        prefs.getString("access_token", null), prefs.getString("name", null));
            }
        }
        return user;
    }

    public synchronized void startSessionWithUser(User user) {
        this.user = user;
        Context context = BelnovelMobile.getApplicationContext();
        // Without a context the user is kept only in memory and is gone when the process ends.
        if (context != null) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("organization_id", user.getOrganizationId())
                    .putString("user_id", user.getUserId())
                    .putString("access_token", user.getAccessToken())
                    .putString("name", user.getName())
                    .apply();
        }
    }

    public void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    /**
     * Sends a record under the session's user; the session listener hears the outcome.
     */
    public void submitRecord(final Record record) {
        User user = getUser();
        // In this case no request is made and the listener is not called.
        if (user == null) {
            BelnovelLog.e("No session user, record not submitted");
            return;
        }
        HttpUrl url = HttpUrl.get(HLSharePreference.getHLMobileServerUrl(BelnovelMobile.getApplicationContext()))
                .newBuilder()
                .encodedPath("/")
                .addPathSegment("belnovel")
                .addPathSegment(user.getOrganizationId())
                .addPathSegment("users")
                .addPathSegment(user.getUserId())
                .addPathSegment("records")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + user.getAccessToken())
                .post(RequestBody.create(record.toJson().toString(), JSON))
                .build();

        // enqueue returns at once, and the callbacks below run on an OkHttp worker thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(record, new Error(e.getMessage(), e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read, so it is closed first to release the connection; the
                // status code is still available afterwards.
                response.close();
                // Codes 200 to 299 count as success; a 401, for example, reaches the listener as
                // "Record submission failed: HTTP 401".
                if (!response.isSuccessful()) {
                    failed(record, new Error("Record submission failed: HTTP " + response.code()));
                } else if (sessionListener != null) {
                    sessionListener.didSubmitRecord(record);
                }
            }
        });
    }

    /**
     * Shared by network failures and unsuccessful responses: it logs the error with its stack
     * trace, then notifies the listener if one is set.
     */
    private void failed(Record record, Error error) {
        BelnovelLog.e(error);
        if (sessionListener != null) {
            sessionListener.didFailToSubmitRecord(record, error);
        }
    }
}
