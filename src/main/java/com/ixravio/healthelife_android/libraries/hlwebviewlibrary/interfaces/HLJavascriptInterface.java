/*
 * Each method takes the WebView to run its script in, and two also take the value to pass.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces;

import android.webkit.WebView;

/**
 * Scripts injected into portal pages.
 */
public interface HLJavascriptInterface {

    void injectVideoVisits(WebView webView);

    void injectIxravioAppId(WebView webView, String appId);

    void injectSetCredentials(WebView webView, String credentials);
}
