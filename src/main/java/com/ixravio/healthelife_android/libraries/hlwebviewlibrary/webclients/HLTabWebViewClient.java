package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLTabViewActivity;

/**
 * The tab view's client. The tab shows other sites, so every web link stays in it.
 */
public class HLTabWebViewClient extends HLBaseWebViewClient {

    public HLTabWebViewClient(HLTabViewActivity activity) {
        super(activity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Web links always stay; other schemes go to the base rule, which hands them to another
        // app.
        return !isWebUrl(request.getUrl()) && super.shouldOverrideUrlLoading(view, request);
    }
}
