package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces;

import android.content.Context;
import android.webkit.WebView;

/**
 * Loads urls into a web view with the app's headers.
 */
public interface LoadUrlPresenter {

    void loadUrl(WebView view, String url, Context context);

    /**
     * Like loadUrl, but the request also carries the given bearer token.
     */
    void loadUrlWithBearerToken(WebView view, String url, Context context, String bearerToken);
}
