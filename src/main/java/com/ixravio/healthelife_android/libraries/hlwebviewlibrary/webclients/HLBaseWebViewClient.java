package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLJavascriptInjectImpl;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLCookieUtil;

/**
 * The main web view's client. It watches for the portal's session cookie, keeps links to other
 * sites out of the web view, gives each page the app's scripts and reports failed loads to the
 * activity.
 */
public class HLBaseWebViewClient extends WebViewClient {

    /**
     * The portal's session cookie; the native calls send it as "iqh-session".
     */
    public static final String SESSION_COOKIE = "iqh";
    /**
     * Name of the portal's CSRF cookie, copied to the preferences on each finished page.
     */
    public static final String CSRF_COOKIE = "csrftoken";

    /**
     * Static, so these are shared by every client and last for the process, unlike
     * hasFoundCloudSession.
     */
    public static boolean isCloudSessionCookiePresent = false;
    public static boolean deviceRegisteredPushNotifications = false;

    protected final HLBaseWebViewActivity activity;
    private final Logger logger = new Logger();
    private final HLJavascriptInjectImpl javascriptInject = new HLJavascriptInjectImpl();
    /**
     * Per client: the cookies are stored on every page, but the activity is told only once.
     */
    private boolean hasFoundCloudSession = false;

    public interface NotificationInterface {
        void doNotificationRegistration(String deviceId);
    }

    public HLBaseWebViewClient(HLBaseWebViewActivity activity) {
        this.activity = activity;
    }

    protected static boolean isWebUrl(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /**
     * Redirects and script navigation stay in the web view; a tapped link stays only when it is on
     * the portal's host. Anything else goes to the app that handles it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // If the portal url has no host this is null, and then only redirects and script
        // navigation stay.
        String portalHost = Uri.parse(HLSharePreference.getBaseWebUrl(activity)).getHost();
        // A non-web scheme such as tel: or mailto: always leaves, even on a redirect.
        if (isWebUrl(uri) && (request.isRedirect() || !request.hasGesture() || uri.getHost().equalsIgnoreCase(portalHost))) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // With no app for the link, it is logged and the load is still cancelled.
            logger.logHandledException(e, "event_webview", "no_app_for_link");
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.dismissSpinner(HLBaseWebViewActivity.SpinnerTag.WEBVIEW);
        // Scripts are injected after every page finishes, because a new page drops the previous
        // one's.
        javascriptInject.injectIxravioAppId(view, HLSharePreference.getIxravioAppID(activity));
        javascriptInject.injectVideoVisits(view);
        checkCloudSession();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Subresource failures are ignored; only a failed page shows the offline view, with its
        // url kept in the tag.
        if (request.isForMainFrame()) {
            view.setTag(request.getUrl());
            activity.noConnectivityErrorView(view, request.getUrl().toString());
        }
    }

    /**
     * Stores the portal's cookies once its session cookie is set. The first time, the activity
     * learns of the session and, with consumer notifications on, registers for push.
     */
    private void checkCloudSession() {
        String baseWebUrl = HLSharePreference.getBaseWebUrl(activity);
        String session = activity.getCookieValueForUrl(baseWebUrl, SESSION_COOKIE);
        // No session cookie yet, so nothing is stored and the activity is not told.
        if (session.isEmpty()) {
            return;
        }
        String cookies = CookieManager.getInstance().getCookie(baseWebUrl);
        isCloudSessionCookiePresent = true;
        HLSharePreference.setSessionCookie("iqh-session=" + session, activity);
        HLSharePreference.setMessagingSessionCookie(cookies, activity);
        HLSharePreference.setIqhCsrfCookie(HLCookieUtil.getCookieHeader(cookies, CSRF_COOKIE), activity);
        if (!hasFoundCloudSession) {
            hasFoundCloudSession = true;
            activity.onCloudSessionFound();
            if (HLBaseWebViewActivity.consumerNotificationServiceEnabled && !deviceRegisteredPushNotifications) {
                activity.doNotificationRegistration(HLSharePreference.getFCMToken(activity));
            }
        }
    }
}
