/*
 * Loads URLs into a WebView with headers that identify the app. When the app uses native
 * navigation, it adds mobile_navigation=true to the query. Both load methods pass the URL through
 * appendMobileNavigationParam and build headers with getHeaders. Only loadUrl records the URL as
 * the view's tag, and only when it is loadable.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.LoadUrlPresenter;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLWebViewUtil;

import java.util.HashMap;

public class LoadingUrlPresenterImpl implements LoadUrlPresenter {

    private String appendMobileNavigationParam(final Context context, final String loadUrl) {
        String url = loadUrl;
        if (HLWebViewUtil.doesAppUseNativeNavigation(context)) {
            Uri uri = Uri.parse(loadUrl);
            if (uri.getQueryParameter("mobile_navigation") == null) {
                Uri.Builder uriBuilder = uri.buildUpon();
                uriBuilder.appendQueryParameter("mobile_navigation", "true");
                uri = uriBuilder.build();
                url = uri.toString();
            }
        }
        return url;
    }

    @Override
    public void loadUrl(final WebView view, final String url, final Context context) {
        view.loadUrl(appendMobileNavigationParam(context, url), getHeaders(context));
        if (HLWebViewUtil.urlIsLoadable(url)) {
            // The tag is parsed from the URL as passed in, without the added parameter.
            view.setTag(Uri.parse(url));
        }
    }

    @Override
    public void loadUrlWithBearerToken(WebView view, String url, Context context, String bearerToken) {
        HashMap<String, String> headerList = new HashMap<>();
        // The token becomes the whole header value, so any scheme prefix must already be part of
        // bearerToken. getHeaders returns no Authorization key, so putAll leaves it intact.
        headerList.put("Authorization", bearerToken);
        headerList.putAll(getHeaders(context));
        String urlToLoad = appendMobileNavigationParam(context, url);
        view.loadUrl(urlToLoad, headerList);
    }

    public HashMap<String, String> getHeaders(final Context context) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Ixravio-App-ID", HLSharePreference.getIxravioAppID(context));
        headers.put("Ixravio-App-Version", HLSharePreference.getIxravioAppVersion(context));
        headers.put("IXRAVIO_APP_NAME_HEADER", context.getString(R.string.APP_NAME));
        // If the package lookup fails, the version-code header is left out and the other headers
        // are still sent.
        try {
            headers.put("IXRAVIO_APP_VERSION_CODE_HEADER", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
        }
        // Manufacturer and model are joined with no separator between them.
        headers.put("IXRAVIO_DEVICE_MODEL_HEADER", Build.MANUFACTURER + Build.MODEL);
        headers.put("IXRAVIO_DEVICE_OS_HEADER", String.valueOf(Build.VERSION.SDK_INT));
        return headers;
    }
}
