package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLJavascriptInterface;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLJavascriptUtil;

/**
 * Only video visits and the app ID are injected; the credentials call does nothing here.
 */
public class HLJavascriptInjectImpl implements HLJavascriptInterface {

    /**
     * Inject some javascript into the webview to open up video visits
     *
     * @param webView not nullable, the webview to execute the js from
     */
    @Override
    public void injectVideoVisits(@NonNull WebView webView) {
        // A null callback discards whatever value the script returns.
        webView.evaluateJavascript(HLJavascriptUtil.getOpenVideoVisitJs(), null);
    }

    /**
     * Inject the ixravio app ID into the dom from a ixravio portal page via javascript.
     *
     * @param webView not nullable, the webview to execute the js from
     * @param appId   not nullable, the app id to inject
     */
    @Override
    public void injectIxravioAppId(@NonNull WebView webView, @NonNull String appId) {
        // The appId is placed into the script by HLJavascriptUtil; the script's return value is
        // discarded.
        webView.evaluateJavascript(HLJavascriptUtil.getSetIxravioAppIdJs(appId), null);
    }

    /**
     * Credential injection is not performed by this implementation.
     *
     * @param webView     not nullable, the webview to execute the js from
     * @param credentials non nullable, the credentials to inject
     */
    @Override
    public void injectSetCredentials(@NonNull WebView webView, @NonNull String credentials) {
        // Intentionally empty
    }

}
