package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

import org.json.JSONException;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit client factory.
 * <p>
 * Takes care of creating a retrofit instance from which we derive proxy objects
 */
public class RetrofitClient {

    /**
     * Cached Gson object
     */
    private static Gson gson = new GsonBuilder().setLenient().create();

    /**
     * Get Retrofit instance
     *
     * @param baseURL Base url for this retrofit instance
     * @param headers List of headers
     * @return Retrofit instance
     */
    public static Retrofit getRetrofitInstance(String baseURL, Map<String, String> headers){

        // Scalars is registered before Gson, so String and primitive bodies go to the scalars
        // converter and other types fall through to Gson.
        return new Retrofit.Builder()
                .baseUrl(baseURL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(OkHttpClientInstance.getOkHttpClient(headers).build())
                .build();

    }

    /**
     * Retrofit instance whose client is created with the given body;
     * returns null if the client cannot be created
     */
    public static Retrofit getRetrofitInstanceForBody(String baseURL, Map<String, String> headers, Map<String, String> body) {

            // A new lenient Gson is built on every call; it is configured the same way as the
            // cached one.
            Gson gson = new GsonBuilder()
                .setLenient()
                .create();

            Retrofit tempRetrofit = null;
            // If building the body client fails with a JSONException, the stack trace is printed
            // and null is returned, so callers must check for null.
            try {
                tempRetrofit = new Retrofit.Builder()
                        .baseUrl(baseURL)
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .client(OkHttpClientInstance.getOkHttpClientWithBody(headers, body).build())
                        .build();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return tempRetrofit;

    }

    /**
     * Get Retrofit instance whose client does not follow redirects
     *
     * @param baseURL Base url for this retrofit instance
     * @param headers List of headers
     * @return Retrofit instance
     */
    public static Retrofit getRetrofitInstanceNoRedirects(String baseURL, Map<String, String> headers){

        // With redirects turned off, a 3xx response reaches the caller instead of being followed.
        return new Retrofit.Builder()
                .baseUrl(baseURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(OkHttpClientInstance.getOkHttpClient(headers).followRedirects(false).build())
                .build();

    }

    /**
     * The interceptor is added after the header setup from getOkHttpClient, so it runs after
     * interceptors already registered there.
     */
    public static Retrofit getRetrofitLoopbackInstance(String baseURL, Map<String, String> headers, LoopbackInterceptor interceptor){

        return new Retrofit.Builder()
                .baseUrl(baseURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(OkHttpClientInstance.getOkHttpClient(headers).addInterceptor(interceptor).build())
                .build();

    }

    // Additional alternate builder method; for Gson Adapters

    /**
     * Get Retrofit instance
     *
     * @param baseURL Base url for this retrofit instance
     * @param headers List of headers
     * @param gson    Gson instance used to (de)serialize
     * @return Retrofit instance
     */
    public static Retrofit getRetrofitInstance(String baseURL, Map<String, String> headers, Gson gson){

        // Only the given Gson converter is installed; unlike the two-argument version, there is no
        // scalars converter.
        return new Retrofit.Builder()
                .baseUrl(baseURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(OkHttpClientInstance.getOkHttpClient(headers).build())
                .build();

    }

}
