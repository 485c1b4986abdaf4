package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * OkHttp client factory.
 * <p>
 * Builds the clients behind the Retrofit instances of {@link RetrofitClient}: every request
 * they send carries the given headers.
 */
public class OkHttpClientInstance {

    /**
     * The charset is part of the Content-Type sent with the JSON body.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Get a client builder whose requests carry the given headers
     *
     * @param headers Headers added to every request
     * @return OkHttpClient builder
     */
    public static OkHttpClient.Builder getOkHttpClient(Map<String, String> headers) {
        // A builder, not a client, so callers can add more settings before build().
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(withHeaders(chain.request(), headers).build()));
    }

    /**
     * Get a client builder whose requests carry the given headers and the given fields as
     * their JSON body
     *
     * @param headers Headers added to every request
     * @param body    Fields of the JSON object sent as the request body
     * @return OkHttpClient builder
     * @throws JSONException if a field cannot be put into the JSON object
     */
    public static OkHttpClient.Builder getOkHttpClientWithBody(Map<String, String> headers, Map<String, String> body) throws JSONException {
        JSONObject json = new JSONObject();
        // An empty map sends {}. Every value is a JSON string, e.g. {"id":"5"}.
        for (Map.Entry<String, String> field : body.entrySet()) {
            json.put(field.getKey(), field.getValue());
        }
        // Built once, so every request from this client sends these same bytes.
        RequestBody requestBody = RequestBody.create(json.toString(), JSON);

        return new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // The request keeps its method, but its own body is replaced by requestBody.
                    return chain.proceed(withHeaders(request, headers).method(request.method(), requestBody).build());
                });
    }

    private static Request.Builder withHeaders(Request request, Map<String, String> headers) {
        Request.Builder builder = request.newBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // header() replaces any value already set under this name rather than adding a second
            // one.
            builder.header(header.getKey(), header.getValue());
        }
        return builder;
    }
}
