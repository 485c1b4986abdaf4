/*
 * Implements HLCookieManager over the platform's shared CookieManager. Cookie sync requests do
 * nothing, and deletion clears every cookie without acting on the result.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.CookieManager;

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLCookieManager;

public class HLCookieManagerImpl implements HLCookieManager {
    @Override
    public void requestCookieSync() {
        //No-op
    }

    @SuppressLint("NewApi")
    @Override
    public void deleteAllCookies(CookieManager cookieManager, Context applicationContext) {
        // The completion callback ignores whether anything was removed, so callers get no signal
        // when clearing finishes.
        cookieManager.removeAllCookies(removed -> {
            //do nothing
        });
    }

    @Override
    public CookieManager getCookieManager( Context context) {
        return CookieManager.getInstance();
    }

}
