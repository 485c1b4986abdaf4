package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces;

import android.webkit.WebView;

/**
 * Shows the error page when the web view could not load a url.
 */
public interface HLShowErrorView {

    /**
     * Given the web view and the url that failed to load.
     */
    void noConnectivityErrorView(WebView webView, String url);
}
