/*
 * Callers get the CookieManager from getCookieManager and pass it back to deleteAllCookies with an
 * application context.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Access to the web view's cookies.
 */
public interface HLCookieManager {

    void requestCookieSync();

    void deleteAllCookies(CookieManager cookieManager, Context applicationContext);

    CookieManager getCookieManager(Context context);
}
