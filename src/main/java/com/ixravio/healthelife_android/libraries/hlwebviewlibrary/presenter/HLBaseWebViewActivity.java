/*
 * Hosts the portal web page in a WebView and lays native screens over it: a bottom navigation bar,
 * menu, downloads and notification fragments, action-bar logo or title, and settings with a
 * sign-out button. onCreate applies the theme, runs initiateActivity to build the layout and read
 * intent flags, then starts the first page load. The web view client reports a cloud session
 * through onCloudSessionFound, which starts the tracker, portal-feature and navigation API calls.
 * Their listener callbacks, all implemented here, fill the menu fragments and reveal the content.
 * Once-only flags, the spinner tag set, the quick-nav URL map and a serial permission-request
 * queue are shared across these paths, and several static flags are shared by every instance.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.ixravio.healthelife_android.BuildConfig;
import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.BiometricCryptoManager;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.SamsungHealthUtil;
import com.ixravio.healthelife_android.libraries.hldownloadmanagerlib.HLDownLoadListener;
import com.ixravio.healthelife_android.libraries.hldownloadmanagerlib.interfaces.DownloadCallback;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.NavMenuAdapterTypes;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators.BouncingViewAnimator;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators.FadeVisibilityAnimator;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators.FlippingViewAnimator;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators.RingingViewAnimator;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators.SlideVisibilityAnimator;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application.ApplicationActivity;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.error.ErrorView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.DownloadsFragment;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.MenuFragmentBundleArgs;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.NavItemsFragment;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.NotificationsFragment;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SamsungHealthPrePrompt;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLBaseJavascriptAppInterface;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLShowErrorView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ChallengesModel;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNav;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNavItems;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNav;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNavItem;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareResponse;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareValues;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PHAModel;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.BelnovelUser;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.EAFNavApiListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.HLCloudSessionCookieListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MobileSiteDefApiListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.NotificareApiListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.BelnovelUserListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.WellnessTokenServiceListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.session.NativeSessionMonitor;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.BottomNavigationUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.EAFNavMenuUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLFileUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLJavascriptUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLWebViewUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient;
import com.ixravio.healthelife_android.model.ChallengeNotificationModel;
import com.ixravio.healthelife_android.svg.GlideApp;
import com.ixravio.healthelife_android.svg.SvgSoftwareLayerSetter;
import com.ixravio.healthelife_android.util.HealtheLifeUtil;
import com.ixravio.healthelife_android.util.LocalNotificationUtil;
import com.ixravio.healthelife_android.util.PermissionsRequestUtil;
import com.ixravio.healthelife_android.util.SiteChangeUtil;
import com.ixravio.healthelife_android.util.TokenRegistrationUtil;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.SessionListener;
import com.belnovel.mobile.User;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.shealth.SHealthManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlinx.coroutines.Job;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Call;

/**
 * The activity is the single listener for the service callbacks, fragment selections, error-page
 * buttons, alert buttons and bottom navigation, so each result arrives on the activity that owns
 * the WebView and fragments.
 */
public class HLBaseWebViewActivity extends ApplicationActivity implements HLBaseJavascriptAppInterface, HLShowErrorView, HLBaseWebViewClient.NotificationInterface, BiometricCryptoManager.BiometricCryptographicResult, ErrorView.OnErrorPageItemSelectedListener, HLCloudSessionCookieListener, NotificareApiListener, NavItemsFragment.OnMenuItemSelectedListener, NavItemsFragment.OnMobileSiteDefMenuItemSelectedListener, EAFNavApiListener, MobileSiteDefApiListener, BelnovelUserListener, BottomNavigationView.OnNavigationItemSelectedListener, NotificationsFragment.OnNotificationItemSelected, NativeAlertView.NativeAlertListener, WellnessTokenServiceListener {

    /**
     * Result code for the file chooser; onActivityResult hands the picked or captured file to the
     * pending WebView file callback.
     */
    public final static int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Result code whose intent carries a URL to load after clearing the WebView history.
     */
    public final static int ORG_PICK_REQUEST_CODE = 2;
    /**
     * Result code whose result selects a bottom-nav item: RESULT_OK selects the returned
     * "NavigationSelection" id, Integer.MIN_VALUE logs out, and anything else returns to home.
     */
    public final static int MESSAGING_REQUEST_CODE = 3;
    public ProgressBar mProgressBar;
    public WebView mWebView;
    public WebView sWebView;

    /**
     * Milliseconds that must pass between accepted bottom-nav taps. Example: taps at 1000 and 1300
     * ms give a gap of 300, so the second is ignored; a tap at 1600 ms gives 600 from the last
     * accepted tap and is handled.
     */
    public final static long DEBOUNCE_INTERVAL = 500;
    /**
     * Static so the static callMobileSiteDef can store the call. Both API callbacks null it, and
     * logout cancels it while it is still set.
     */
    protected static Call<MobileSiteDefNav> mobileSiteDefNavCall = null;

    /**
     * Static value handed to the biometric encrypt dialog in showContent when a biometric prompt
     * was asked for.
     */
    public static String userBiometricValue = "";
    /**
     * At most one permission request waits for a system answer; it is cleared before its result is
     * delivered.
     */
    private PermissionsRequestUtil pendingPermissionRequest;
    /**
     * Requests made while another one is pending wait here in first-in, first-out order until
     * onRequestPermissionsResult drains them.
     */
    private final ArrayDeque<PermissionsRequestUtil> waitingPermissionRequests = new ArrayDeque<>();

    /**
     * Set only from the "HL_WEB_VIEW_URL" extra. The settings item compares it with the stored
     * base URL to tell whether a master site is still on its own start page.
     */
    private String webViewUrl;
    /**
     * The WebView's file-chooser callback, held until the chooser or the camera permission
     * finishes. Each ending path answers it and sets it back to null, so a later chooser starts
     * from a clean state.
     */
    protected ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Content URI the camera app writes its photo to. It is returned to the page when the chooser
     * result has no data of its own.
     */
    private Uri cameraImageUri;


    /**
     * Origin and callback of a geolocation prompt, held while the location permission dialog is
     * open.
     */
    private String geolocationOrigin;
    private GeolocationPermissions.Callback geolocationCallback;

    /**
     * Recomputed on every openUrlFromNativeNav call: the base URL's origin for relative paths, or
     * an empty string for URLs that carry a scheme.
     */
    private String nativeNavUrlPrefix;
    private Snackbar wellnessSnackbar;
    /**
     * Reasons the shared progress spinner is up. It shows while the set is non-empty, and a set
     * makes a repeated show of one tag count once. Example: show(EAF), show(NOTIFICARE),
     * dismiss(EAF) keeps it visible; dismiss(NOTIFICARE) then hides it.
     */
    private Set<SpinnerTag> activeSpinnerTags = new HashSet<>();
    private boolean hasCalledNotificareApi = false;

    public ActionBar actionBar;
    protected MenuItem settingsMenuItem;
    protected MenuItem refreshMenuItem;
    protected BottomNavigationView navigation;
    protected FragmentManager fragmentManager;
    protected FrameLayout fragmentLayout;
    protected String TAG = this.getClass().getSimpleName();
    /**
     * Last successful notification response. The notifications tab builds its list from it, and a
     * null value gives an empty list.
     */
    public NotificareResponse mNotificareResponse;
    protected View badge;
    private int badgeCount;
    /**
     * Read from the intent extra "webViewShowsBiometricDialog". It is cleared when the crypto
     * result fails, so showContent does not open the biometric dialog again.
     */
    protected boolean shouldRequestUserBiometric = false;
    protected BiometricCryptoManager biometricCryptoManager = new BiometricCryptoManager(this);
    protected LoadingUrlPresenterImpl loadingUrlPresenter;
    protected boolean isConsumerSdkApplinkPresent = false;
    protected Logger logger = new Logger();
    public HLProgressSpinnerImpl hlProgressSpinner;
    private boolean hasCalledEafApi = false;
    private boolean hasCalledMobileSiteDefApi = false;
    protected Call<EAFNav> eafCall = null;
    protected Call<NotificareResponse> notificareCall = null;
    /**
     * Set on success or failure of the notification call; until then, opening the notifications
     * tab raises the NOTIFICARE spinner.
     */
    public boolean notificareCallFinished = false;
    /**
     * Static map from the two custom quick-nav item ids to their URLs. It is cleared before each
     * mobile site definition call and replaced by the bottom-navigation setup in both of that
     * call's callbacks.
     */
    private static HashMap<Integer, String> quickNavUrls = new HashMap<>();
    private boolean hasCalledBelnovelUserApi = false;
    private boolean isValdicEnabled = false;
    /**
     * Read from the "is_master_site" extra. When true, loadNavigationData skips the navigation
     * APIs and shows the content directly.
     */
    public static boolean isMasterSite = false;
    public static boolean consumerNotificationServiceEnabled = false;
    private static boolean isIxravioIdpApp = true;
    /**
     * Static once-only guards shared by every instance of this activity. The token callbacks check
     * them; they are not set in this class.
     */
    public static boolean hasCalledWellnessSessionTokensApi = false;
    public static boolean hasCalledChallengesApi = false;
    public static boolean hasCalledPhaApi = false;
    /**
     * Set by the tracker user API callbacks. onPrepareOptionsMenu shows the tracker-connect menu
     * item only while it is true.
     */
    public static boolean isValdicCallSuccess = false;
    protected MenuItem samsungHealthMenuItem;

    private RequestBuilder<PictureDrawable> svgRequestBuilder;
    /**
     * Listener for the tracker SDK session. Both callbacks switch to the UI thread, so the reused
     * parameter map and the once-only flag are touched from one thread. The first success or
     * failure sends the tracker notification broadcast once per activity.
     */
    public final SessionListener SESSION_LISTENER = new SessionListener() {
        final Map<String, Object> recordParams = new HashMap<>();

        @Override
        public void didFailToSubmitRecord(Record record, Error error) {
            runOnUiThread(() -> {
                recordParams.put("recordType", record.getRecordType().toString());
                recordParams.put("errorLog", error.getLocalizedMessage());
                logger.logUserAction("BelnovelMobile", "failed", recordParams);
                if (!hasScheduledTrackerNotification) {
                    hasScheduledTrackerNotification = true;
                    scheduleTrackerNotification();
                }
            });
        }

        @Override
        public void didSubmitRecord(Record record) {
            runOnUiThread(() -> {
                recordParams.put("recordType", record.getRecordType().toString());
                // The map is reused between callbacks, so the error text of an earlier failure is
                // removed before a success is logged.
                recordParams.remove("errorLog");
                logger.logUserAction("BelnovelMobile", "success", recordParams);
                if (!hasScheduledTrackerNotification) {
                    hasScheduledTrackerNotification = true;
                    scheduleTrackerNotification();
                }
            });
        }
    };

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public WebView initWebView(int mainWebViewId, int progressBarId) {
        WebView webView = findViewById(mainWebViewId);
        mProgressBar = findViewById(progressBarId);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        webView.addJavascriptInterface(new HLBaseJavascriptAppInterfaceImpl(this), "Android");
        webView.setWebChromeClient(new HLBaseWebChromeClient());
        webView.setDownloadListener(new HLDownLoadListener(this, null));
        return webView;
    }

    /**
     * Parses the primary menu from the JSON string cached in shared preferences. Each call parses
     * it again, so it reflects what the last navigation API response stored.
     */
    protected ArrayList<EAFNavItems> getPrimaryNavItems() {
        return EAFNavMenuUtil.getNavItemsFromJsonString(HLSharePreference.getPrimaryNavItems(this));
    }

    /**
     * Parses the cached profile (settings) menu JSON from shared preferences.
     */
    protected ArrayList<EAFNavItems> getProfileNavItems() {
        return EAFNavMenuUtil.getNavItemsFromJsonString(HLSharePreference.getProfileNavItems(this));
    }

    protected String getMobileSiteDefLogoUrl() {
        return HLSharePreference.getMobileSiteDefLogoUrl(this);
    }


    /**
     * Keeps only entries whose count is set and non-zero, and returns an empty list for a null
     * response. Example: counts 3, null, 0, 1 keep two entries. The badge total, by contrast, sums
     * every non-null count.
     */
    protected ArrayList<NotificareValues> cleanNotificareResponse(@Nullable NotificareResponse response) {
        ArrayList<NotificareValues> cleanList = new ArrayList<>();
        if (response != null) {
            List<NotificareValues> responseValues = response.getNotificareValues();
            for (NotificareValues notificareValues : responseValues) {
                if (notificareValues.getNotificationCount() != null && notificareValues.getNotificationCount() != 0) {
                    cleanList.add(notificareValues);
                }
            }
        }
        return cleanList;
    }

    @Override
    public void doNotificationRegistration(String deviceId) {
        TokenRegistrationUtil newRegistration = new TokenRegistrationUtil(this);
        newRegistration.callConsumerPushRegisterApi(deviceId);
        // Push messages show only with POST_NOTIFICATIONS (Android 13+), so it is asked for here.
        requestPermissions(new NotificationPermissionRequest());
    }

    @Override
    public void onNotificareCallSuccess(@NonNull NotificareResponse response) {

        notificareCall = null;
        // Clearing the call handle first keeps logout from cancelling a call that has already
        // completed.
        dismissSpinner(SpinnerTag.NOTIFICARE);
        mNotificareResponse = response;
        notificareCallFinished = true;
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.rl_fl_main);
        if (currentFragment instanceof NotificationsFragment) {
            ((NotificationsFragment) currentFragment).refreshData(cleanNotificareResponse(response));
        }
        // Reset before summing so that a repeated response replaces the total instead of adding to
        // it.
        badgeCount = 0;

        List<NotificareValues> responseValues = response.getNotificareValues();
        for (NotificareValues notificareValues : responseValues) {
            if (notificareValues.getNotificationCount() != null) {
                badgeCount += notificareValues.getNotificationCount();
            }
        }

        showBadge(badgeCount);
        HLSharePreference.setNotificationBadgeCount(badgeCount, this);
    }

    @Override
    public void onNotificareCallFailure() {
        notificareCall = null;
        dismissSpinner(SpinnerTag.NOTIFICARE);
        notificareCallFinished = true;
        HLSharePreference.setNotificationBadgeCount(0, this);
    }

    /**
     * Removes one reason. The spinner is dismissed only when no other tag is still active.
     */
    public void dismissSpinner(SpinnerTag spinnerTag) {
        activeSpinnerTags.remove(spinnerTag);
        if (activeSpinnerTags.size() == 0) {
            hlProgressSpinner.dismiss();
        }
    }

    /**
     * Shows the spinner only on the transition from no tags to one tag; later tags are just
     * recorded.
     */
    public void showSpinner(SpinnerTag spinnerTag) {
        if (activeSpinnerTags.size() == 0) {
            hlProgressSpinner.show();
        }
        activeSpinnerTags.add(spinnerTag);
    }

    /**
     * WEBVIEW is raised by an error retry, EAF by the menu tab for both menu API kinds, and
     * NOTIFICARE by the notifications tab.
     */
    public enum SpinnerTag {
        WEBVIEW,
        EAF,
        NOTIFICARE
    }

    @Override
    public void cryptoResultCallback(String result, boolean failed) {

        final HashMap<String, Object> metricsMap = new HashMap<String, Object>() {
            {
                put("param_result", result);
                put("hl_location", TAG);
            }
        };
        logger.setGlobalAttribute("hl_biometric_state", BiometricCryptoStore.Companion.getAuthPref(getBaseContext(), HLSharePreference.getSelectedSiteRealmID(this)).toString());
        if (failed) {
            logger.logUserAction("login_process", "biometric_state_change", metricsMap);
            shouldRequestUserBiometric = false;
        } else {
            logger.logUserAction("login_process", "biometric_state_change", metricsMap);
        }
    }

    /**
     * Inner, non-static class, so it reads and writes the activity's file callback, geolocation
     * fields and progress bar directly.
     */
    public class HLBaseWebChromeClient extends WebChromeClient {
        /**
         * Hidden child WebView that receives windows the page opens. As a download callback it
         * removes itself from its host and destroys itself once the download listener reports
         * completion; exceptions from either step are ignored so teardown cannot crash.
         */
        class PopupWebView extends WebView implements DownloadCallback {
            private WebView hostWebView;
            public PopupWebView(Context context, WebView hostWebView) {
                super(context);
                this.hostWebView = hostWebView;
            }

            @Override
            public void downloadFinished(String path) {
                try {
                    hostWebView.removeView(this);
                } catch (IllegalStateException ise) {
                }

                try {
                    destroy();
                } catch (IllegalStateException ise) {
                }
            }
        }
        @Override
        public boolean onCreateWindow(final WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            view.removeAllViews();
            final PopupWebView popWebView = new PopupWebView(view.getContext(), view);
            popWebView.setVisibility(View.GONE);
            popWebView.setDownloadListener(new HLDownLoadListener(view.getContext(), popWebView));
            popWebView.setWebChromeClient(this);
            view.addView(popWebView);
            popWebView.setWebViewClient(new WebViewClient() {
                // Stays true until the popup starts a URL other than about:blank, so the blank
                // page a new window begins with is neither opened nor torn down.
                boolean isPendingFirstLoad = true;

                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);
                    if (!isPendingFirstLoad) {
                        view.removeView(popWebView);
                        popWebView.destroy();
                    }
                }

                @Override
                public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                    if (isPendingFirstLoad) {
                        if (!url.equals("about:blank")) {
                            openUrlInNewTab(webView, url);
                            isPendingFirstLoad = false;
                        }
                    }
                }
            });
            // The WebView takes the new window only after the transport holds it and the message
            // is sent back to its target.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popWebView);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * Uses the same "HL_WEB_VIEW_URL" extra key as openUrlFromNativeNav for remote links.
         */
        private void openUrlInNewTab(WebView webView, String url) {
            Intent intent = new Intent(webView.getContext(), HLTabViewActivity.class);
            intent.putExtra("HL_WEB_VIEW_URL", url);
            startActivity(intent);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(
                String origin, GeolocationPermissions.Callback callback) {
            if (ContextCompat.checkSelfPermission(HLBaseWebViewActivity.this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(HLBaseWebViewActivity.this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Both location permissions were denied before: the page is told it has no location
                if (ActivityCompat.shouldShowRequestPermissionRationale(HLBaseWebViewActivity.this, ACCESS_COARSE_LOCATION) &&
                        ActivityCompat.shouldShowRequestPermissionRationale(HLBaseWebViewActivity.this, ACCESS_FINE_LOCATION)) {
                    callback.invoke(origin, false, false);
                } else {
                    requestPermissions(new LocationPermissionRequest());
                    // Origin and callback are kept so that LocationPermissionRequest can answer
                    // the page once the system dialog returns.
                    geolocationOrigin = origin;
                    geolocationCallback = callback;
                }
            } else {
                // A location permission is already granted, so the WebView may use geolocation
                callback.invoke(origin, true, false);
            }
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the portal's own pages may use the camera and microphone.
                    String portalHost = Uri.parse(HLSharePreference.getBaseWebUrl(HLBaseWebViewActivity.this)).getHost();
                    // Compares only the host, ignoring letter case: an origin whose host equals
                    // the base URL's host in any case gets every resource it asked for. A missing
                    // origin, an unparsable base host or any other host is denied.
                    if (request.getOrigin() != null && portalHost != null && portalHost.equalsIgnoreCase(request.getOrigin().getHost())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            });
        }


        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;
            if (!checkPermissions()) {
                requestPermissions(new CameraPermissionRequest());
            } else {
                launchFileChooser();
            }

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            //no webview, no loading bar
            if(mProgressBar.getVisibility() == View.GONE){
                return;
            }
            // GONE means a fragment covers the page and INVISIBLE means idle. Example: progress 40
            // on an idle bar makes it visible at 40, and progress 100 hides it again.
            if(newProgress < 100 && mProgressBar.getVisibility() == View.INVISIBLE){
                mProgressBar.setVisibility(View.VISIBLE);
            }
            mProgressBar.setProgress(newProgress);
            if(newProgress == 100) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Asks for POST_NOTIFICATIONS under code 141; nothing more is done when it is granted.
     */
    private class NotificationPermissionRequest extends PermissionsRequestUtil {

        public NotificationPermissionRequest() {
            super(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 141);
        }

        @Override
        protected void onGranted() {
        }
    }

    /**
     * Asks for fine and coarse location together under code 1, then answers the stored geolocation
     * prompt. The last argument false means the WebView does not remember the decision.
     */
    private class LocationPermissionRequest extends PermissionsRequestUtil {

        public LocationPermissionRequest() {
            super(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, 1);
        }

        @Override
        protected void onGranted() {
            if (geolocationCallback != null) {
                geolocationCallback.invoke(geolocationOrigin, true, false);
            }
        }

        @Override
        protected void onNotGranted() {
            super.onNotGranted();

            if (geolocationCallback != null) {
                geolocationCallback.invoke(geolocationOrigin, false, false);
            }
        }
    }

    /**
     * Camera request under code 101. When granted, the chooser opens only if the page is still
     * waiting; when denied, the waiting callback is answered with null and cleared.
     */
    private class CameraPermissionRequest extends PermissionsRequestUtil {

        public CameraPermissionRequest() {
            super(new String[]{CAMERA}, 101);
        }

        @Override
        protected void onGranted() {
            if (mFilePathCallback != null)
                launchFileChooser();
        }

        @Override
        protected void onNotGranted() {
            super.onNotGranted();

            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
        }
    }

    /**
     * Camera and microphone request under code 121. A denial shows an alert whose positive button,
     * handled by onPositiveButtonSelected, opens this app's system settings page.
     */
    private class CameraAudioPermissionRequest extends PermissionsRequestUtil {

        public CameraAudioPermissionRequest() {
            super(new String[]{CAMERA, RECORD_AUDIO}, 121);
        }

        @Override
        protected void onNotGranted() {
            super.onNotGranted();

            NativeAlertView nativeAlertView = new NativeAlertView.Builder(HLBaseWebViewActivity.this)
                    .setTitle(R.string.check_settings)
                    .setMessage(R.string.permissions_message)
                    .setPositiveButton(R.string.settings)
                    .setNegativeButton(R.string.ok_button)
                    .setListener(HLBaseWebViewActivity.this)
                    .create();
            nativeAlertView.show(getSupportFragmentManager(), "dialog");
        }

        @Override
        protected void onGranted() {
        }
    }

    /**
     * Checks only the camera permission, the one the file chooser needs for its capture option.
     */
    protected boolean checkPermissions() {
        return ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions(PermissionsRequestUtil request) {
        // Android answers a request made while another dialog shows with empty results: wait for that one.
        if (pendingPermissionRequest != null) {
            waitingPermissionRequests.add(request);
        } else if (request.request(this)) {
            // A request becomes pending only when its request call returns true; otherwise nothing
            // is tracked and the queue is not blocked.
            pendingPermissionRequest = request;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (pendingPermissionRequest != null) {
            PermissionsRequestUtil answered = pendingPermissionRequest;
            pendingPermissionRequest = null;
            answered.onResult(requestCode, permissions, grantResults);
            while (pendingPermissionRequest == null && !waitingPermissionRequests.isEmpty()) {
                requestPermissions(waitingPermissionRequests.poll());
            }
        }
    }

    /**
     * Builds a system chooser around a GET_CONTENT picker limited to five MIME families, with a
     * camera capture as an extra first option. The capture writes into a new image file exposed
     * through a FileProvider whose authority is the stored app id, a dot, and the provider string
     * resource.
     */
    private void launchFileChooser() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = HLFileUtil.createImageFile(this);
            } catch (IOException ex) {
                logger.logHandledException(ex, "event_webview", "upload_failure");
            }
            if (photoFile != null) {
                String appID = HLSharePreference.getIxravioAppID(getApplicationContext());
                String fileProvider = getApplicationContext().getString(R.string.file_download_provider);
                String providerString = appID + '.' + fileProvider;

                cameraImageUri = FileProvider.getUriForFile(getApplicationContext(), providerString, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            } else {
                logger.logUserAction("event_webview", "upload_failure", null);

                // Without a file to write into, the camera option is dropped from the chooser.
                takePictureIntent = null;
            }
        }

        Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileChooserIntent.setType("*/*");
        fileChooserIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "text/*", "application/*", "audio/*", "video/*"});

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, fileChooserIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.FILE_CHOOSER));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (nativeSessionMonitor != null) {
            nativeSessionMonitor.relinquishControl();
        }

        if (requestCode == MESSAGING_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                int selectedNavItemId = data.getIntExtra("NavigationSelection", R.id.btm_navigation_home);
                navigation.setSelectedItemId(selectedNavItemId);
            } else if (resultCode == Integer.MIN_VALUE) {
                logout();
            } else {
                navigation.setSelectedItemId(R.id.btm_navigation_home);
            }
            return;
        }

        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK && requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            // A camera capture returns no data URI; the photo is in the file passed as
            // EXTRA_OUTPUT, so that URI is used. If neither source gives a URI, null is delivered,
            // which the page sees as a cancel.
            if (data == null || data.getData() == null) {
                //Capture Photo if no image available
                if (cameraImageUri != null) {
                    results = new Uri[]{cameraImageUri};
                }
            } else {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else if (data != null && resultCode == Activity.RESULT_OK && requestCode == ORG_PICK_REQUEST_CODE) {
            // The URL is read from an extra whose key is the current base web URL string. History
            // is cleared so back does not return to the previous pages.
            String callbackWebviewUrl = data.getStringExtra(HLSharePreference.getBaseWebUrl(getBaseContext()));
            mWebView.clearHistory();
            loadingUrlPresenter.loadUrl(mWebView, callbackWebviewUrl, this);
        } else if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(new Uri[0]);
            mFilePathCallback = null;
        }
    }

    protected boolean doesAppUseNativeNav() {
        return HLWebViewUtil.doesAppUseNativeNavigation(this);
    }

    /**
     * Does nothing without an action bar. A null view turns the custom view off and removes it.
     */
    public void setActionBarCustomView(@Nullable View view, @Nullable ActionBar.LayoutParams layoutParams) {
        if (actionBar != null) {
            if (view != null) {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(view, layoutParams);
            } else {
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setCustomView(null);
            }
        }
    }

    @SuppressLint("InflateParams")
    protected void setActionBarLogoOrTitle(boolean showIxravioLogo, String title) {
        String logoUrl = getMobileSiteDefLogoUrl();
        boolean isLogoUrlEmpty = logoUrl == null || logoUrl.isEmpty();
        if (showIxravioLogo && !isLogoUrlEmpty) {
            // hide title text
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            View view = getLayoutInflater().inflate(R.layout.top_nav_logo, null);
            ImageView topNavImage = view.findViewById(R.id.actionBarLogo);
            if (logoUrl.endsWith("svg")) {
                svgRequestBuilder.load(Uri.parse(logoUrl)).centerInside().into(topNavImage);
            } else {
                Glide.with(this).load(logoUrl).centerInside().into(topNavImage);
            }
            topNavImage.setContentDescription("IXRAVIO_APP_NAME_HEADER");
            setActionBarCustomView(view, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        } else if (showIxravioLogo && isLogoUrlEmpty) {
            setActionBarTitle(this.getResources().getString(R.string.app_name));
        } else {
            setActionBarTitle(title);
        }
    }

    /**
     * Turning the custom view off hides any logo or sign-out button that was showing, so the plain
     * title takes its place.
     */
    private void setActionBarTitle(String title) {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setTitle(title);
    }

    /**
     * Tints the icon with the branded contrasting color before it becomes the up indicator, then
     * enables the home button so it shows.
     */
    private void setBackArrowIcon(int resourceId) {
        Drawable backImage = ContextCompat.getDrawable(getBaseContext(), resourceId);
        backImage.setTint(HLThemingUtil.getBrandedPrimaryContrastingColor(this));
        actionBar.setHomeAsUpIndicator(backImage);
        shouldDisplayHomeButton(true);
    }

    /**
     * Ends the quick-start loader and shows the action bar, which IDP apps hide during setup. The
     * layout becomes visible last. The biometric dialog opens only when both the caller and the
     * stored flag ask for it, and this can happen on every call while the flag stays true.
     */
    private void showContent(boolean shouldShowBiometricDialog) {
        HLWebViewUtil.resetQuickStartLoaderView(this);

        actionBar.show();
        if (shouldRequestUserBiometric && shouldShowBiometricDialog) {
            biometricCryptoManager.showBiometricEncryptDialog(HLSharePreference.getSelectedSiteRealmID(this), userBiometricValue);
        }
        if (findViewById(R.id.web_view_ui_layout_id) != null) {
            findViewById(R.id.web_view_ui_layout_id).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns early when no badge view exists; only IDP apps with EAF navigation inflate one.
     * Example: 0 hides the badge, 12 shows "12" in the accent-contrasting color.
     */
    protected void showBadge(int badgeCount) {
        TextView notificationTextView = findViewById(R.id.badge_text_view);
        if (notificationTextView == null) {
            return;
        }
        if(badgeCount > 0) {
            int badgeLabelColor = HLThemingUtil.getBrandedAccentContrastingColor(this);
            notificationTextView.setTextColor(badgeLabelColor);
            notificationTextView.setVisibility(View.VISIBLE);
            notificationTextView.setText(String.format("%d", badgeCount));
        } else {
            notificationTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChildMenuSelected(@NotNull List<EAFNavItems> nestedNavItems) {
        setBackArrowIcon(R.drawable.arrow_left);
        ArrayList<EAFNavItems> cachedChildNavItems = new ArrayList<>(nestedNavItems);
        String title = getString(R.string.btm_nav_menu);
        Fragment newFragment = NavItemsFragment.newInstance(cachedChildNavItems, NavMenuAdapterTypes.SUB_NAV.name());
        addFragment(newFragment, null, title);
    }

    @Override
    public void onMobileSiteDefChildMenuSelected(@NotNull List<MobileSiteDefNavItem> nestedNavItems) {
        setBackArrowIcon(R.drawable.arrow_left);
        ArrayList<MobileSiteDefNavItem> cachedChildNavItems = new ArrayList<>(nestedNavItems);
        String title = getString(R.string.btm_nav_menu);
        Fragment newFragment = NavItemsFragment.newMobileSiteDefInstance(cachedChildNavItems, NavMenuAdapterTypes.SUB_NAV.name());
        addFragment(newFragment, null, title);
    }

    @Override
    public void onMenuUriSelected(@NotNull EAFNavItems item) {
        if (!item.isRemote()) {
            navigation.setSelectedItemId(R.id.btm_navigation_home);
        }
        openUrlFromNativeNav(item.getUri(), item.isRemote());
    }

    @Override
    public void onMobileSiteDefMenuUriSelected(@NotNull MobileSiteDefNavItem item) {
        if (!item.isRemote()) {
            navigation.setSelectedItemId(R.id.btm_navigation_home);
        }
        openUrlFromNativeNav(item.getUri(), item.isRemote());
    }

    @Override
    public void onChallengesApiCallSuccess(boolean hasPreviousSite) {
        if (hasPreviousSite && !hasShownChallengeNotification) {
            hasShownChallengeNotification = true;
            boolean hasAllowedPushNotification = HLSharePreference.getAllowPushNotificationBoolean(this);

            ChallengeNotificationModel challengeNotificationModel = SiteChangeUtil.getSelectedSiteModel(this).getChallengeNotification();
            if (hasAllowedPushNotification && SiteChangeUtil.getVisitedSites(this).size() != 0 && challengeNotificationModel != null) {
                String basicUrl = HLServiceUtil.removePathFromBaseURL(HLSharePreference.getBaseWebUrl(this));
                String fullPath = basicUrl + challengeNotificationModel.getUrlPath();

                LocalNotificationUtil localNotificationUtil = new LocalNotificationUtil(this, LocalNotificationUtil.NotificationType.CHALLENGE_NOTIFICATION, challengeNotificationModel.getTitle(), challengeNotificationModel.getMessage(), challengeNotificationModel.getDelay(), challengeNotificationModel.getHour(), fullPath, "challengeNotification");

                boolean result = localNotificationUtil.createAndScheduleNotification();
                if (!result) {
                    requestPermissions(localNotificationUtil);
                }
            }
        }
    }

    @Override
    public void onPHAApiCallSuccess(boolean hasPreviousSite) {
    }

    @Override
    public void onEAFServiceCallSuccess(@NotNull EAFNav responseData) {
        hideWellnessRegistrationSnackbar(wellnessSnackbar);
        showContent(true);
        eafCall = null;
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof NavItemsFragment) {
                if (fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PRIMARY_NAV.name())) {
                    ((NavItemsFragment) fragment).updateItemList(getPrimaryNavItems());
                    dismissSpinner(SpinnerTag.EAF);
                } else if (fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PROFILE_NAV.name())) {
                    ((NavItemsFragment) fragment).updateItemList(getProfileNavItems());
                }
            }
        }
    }

    @Override
    public void onMobileSiteDefApiCallSuccess(@NotNull MobileSiteDefNav responseData) {
        hideWellnessRegistrationSnackbar(wellnessSnackbar);
        mobileSiteDefNavCall = null;
        setActionBarLogoOrTitle(true, "");
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof NavItemsFragment) {
                if (fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PRIMARY_NAV.name())) {
                    ((NavItemsFragment) fragment).updateMobileSiteDefItemList(HLWebViewUtil.getMobileSiteDefPrimaryNavItems(this));
                    dismissSpinner(SpinnerTag.EAF);
                }else if (fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PROFILE_NAV.name())) {
                    ((NavItemsFragment) fragment).updateMobileSiteDefItemList(HLWebViewUtil.getMobileSiteDefProfileNavItems(this));
                }
            }
        }
        navigation = findViewById(R.id.btm_navigation_view);
        BottomNavigationUtil.setNavMenuItemThemeColors(navigation, this);
        quickNavUrls = HLWebViewUtil.setUpBottomNavigation(navigation, HLWebViewUtil.getMobileSiteDefQuickNavItems(this), this);
        navigation.setSelectedItemId(R.id.btm_navigation_home);
        showContent(true);
    }

    @Override
    public void onEAFServiceCallFailure() {
        showContent(false);
        eafCall = null;
        ArrayList<EAFNavItems> cachedProfileNavItems = getProfileNavItems();
        ArrayList<EAFNavItems> cachedPrimaryNavItems = getPrimaryNavItems();
        for(Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof NavItemsFragment) {
                if (fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PRIMARY_NAV.name())) {
                    if (cachedPrimaryNavItems.size() > 0) {
                        ((NavItemsFragment) fragment).updateItemList(cachedPrimaryNavItems);
                    }
                    dismissSpinner(SpinnerTag.EAF);
                } else if (cachedProfileNavItems.size() > 0 && fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PROFILE_NAV.name())) {
                    ((NavItemsFragment) fragment).updateItemList(cachedProfileNavItems);
                }
            }
        }
    }

    @Override
    public void onBelnovelUserServiceCallFailure() {
        isValdicCallSuccess = false;
    }


    @Override
    public void onMobileSiteDefApiCallFailure() {
        mobileSiteDefNavCall = null;
        setActionBarLogoOrTitle(true, "");
        ArrayList<MobileSiteDefNavItem> cachedProfileNavItems = HLWebViewUtil.getMobileSiteDefProfileNavItems(this);
        ArrayList<MobileSiteDefNavItem> cachedPrimaryNavItems = HLWebViewUtil.getMobileSiteDefPrimaryNavItems(this);
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof NavItemsFragment) {
                if (fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PRIMARY_NAV.name())) {
                    if (cachedPrimaryNavItems.size() > 0) {
                        ((NavItemsFragment) fragment).updateMobileSiteDefItemList(cachedPrimaryNavItems);
                    }
                    dismissSpinner(SpinnerTag.EAF);
                } else if (cachedProfileNavItems.size() > 0 && fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PROFILE_NAV.name())) {
                    ((NavItemsFragment) fragment).updateMobileSiteDefItemList(cachedProfileNavItems);
                }
            }
        }
        navigation = findViewById(R.id.btm_navigation_view);
        BottomNavigationUtil.setNavMenuItemThemeColors(navigation, this);
        quickNavUrls = HLWebViewUtil.setUpBottomNavigation(navigation, HLWebViewUtil.getMobileSiteDefQuickNavItems(this), this);
        navigation.setSelectedItemId(R.id.btm_navigation_home);
        showContent(false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    public void onSessionTokensApiCallSuccess(@NotNull HashMap<String, String> webServicesTokens) {
        for (Map.Entry<String, String> entry : webServicesTokens.entrySet()) {
            String key = entry.getKey();
            if (key.contains("challenges") && !hasCalledChallengesApi)
                challengesCall = HLServiceUtil.callChallengesApi(this, key, entry.getValue());
            if (key.contains("pha") && !hasCalledPhaApi)
                phaCall = HLServiceUtil.callPhaApi(this, key, entry.getValue());
        }
    }

    @Override
    public void onBelnovelUserServiceCallSuccess(@NotNull BelnovelUser belnovelUser) {
        isValdicCallSuccess = true;
        User currentUser = Session.getInstance().getUser();
        String org = belnovelUser.getBelnovelOrg();
        String userId = belnovelUser.getBelnovelUserId();
        String mobileToken = belnovelUser.getBelnovelMobileAccessToken();
        User newUser = new User(org, userId, mobileToken, null);
        if (currentUser == null || !currentUser.equals(newUser)) {
            Session.getInstance().startSessionWithUser(newUser);
            Session.getInstance().setSessionListener(SESSION_LISTENER);
            final SamsungHealthPrePrompt samsungHealthPrePrompt = SamsungHealthPrePrompt.newInstance(true);
            samsungHealthPrePrompt.showAllowingStateLoss(getSupportFragmentManager(), "samsung_prompt_fragment");
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        long currentTime = SystemClock.uptimeMillis();

        // Only accepted taps update the timestamp, so repeated fast taps keep being measured from
        // the last handled one.
        if (lastNavigationTimeMillis != null && (currentTime - lastNavigationTimeMillis) < DEBOUNCE_INTERVAL) {
            return false;
        }
        lastNavigationTimeMillis = currentTime;
        ImageView destinationNavIcon = BottomNavigationUtil.getIconViewFromMenuItem(navigation, item);
        BottomNavigationUtil.activateButton(navigation, item.getItemId());
        boolean alreadyHome = navigation.getSelectedItemId() == R.id.btm_navigation_home;

        if (item.getItemId() == R.id.btm_navigation_home) {
            // animate destinationNavIcon
            if (destinationNavIcon != null) {
                new FlippingViewAnimator(destinationNavIcon).animate();
            }
            removeAllFragments();
            setActionBarLogoOrTitle(true, "");
            shouldDisplayHomeButton(false);
            if (alreadyHome) {
                mWebView.loadUrl(HLSharePreference.getBaseWebUrl(getBaseContext()));
            }
            return true;
        } else if (item.getItemId() == R.id.btm_navigation_downloads) {
            // animate destinationNavIcon
            if (destinationNavIcon != null) {
                new BouncingViewAnimator(destinationNavIcon).animate();
            }
            String title = getString(R.string.btm_nav_downloads);
            Fragment fragment = DownloadsFragment.newInstance();
            replaceFragment(fragment, title);
            setActionBarLogoOrTitle(false, title);
            shouldDisplayHomeButton(false);
            return true;
        } else if (item.getItemId() == R.id.btm_navigation_notifications) {
            // animate destinationNavIcon
            if (destinationNavIcon != null) {
                new RingingViewAnimator(destinationNavIcon).animate();
                if (badge != null) {
                    new RingingViewAnimator(badge).animate();
                }
            }
            String title = getString(R.string.btm_nav_notifications);
            Fragment fragment = NotificationsFragment.newInstance(cleanNotificareResponse(mNotificareResponse));
            replaceFragment(fragment, title);
            // The spinner is raised only while the notification call is still running; its
            // callbacks dismiss it.
            if (!notificareCallFinished) {
                showSpinner(SpinnerTag.NOTIFICARE);
            }
            setActionBarLogoOrTitle(false, title);
            shouldDisplayHomeButton(false);
            return true;
        } else if (item.getItemId() == R.id.first_custom_quick_nav_item_id) {
            removeAllFragments();
            setActionBarLogoOrTitle(true, "");
            shouldDisplayHomeButton(false);
            // A quick-nav id with no mapped URL yields null, which openUrlFromNativeNav ignores
            // after the overlay has been cleared.
            openUrlFromNativeNav(quickNavUrls.get(R.id.first_custom_quick_nav_item_id), false);
            return true;
        } else if (item.getItemId() == R.id.second_custom_quick_nav_item_id) {
            removeAllFragments();
            setActionBarLogoOrTitle(true, "");
            shouldDisplayHomeButton(false);
            openUrlFromNativeNav(quickNavUrls.get(R.id.second_custom_quick_nav_item_id), false);
            return true;
        } else if (item.getItemId() == R.id.btm_navigation_menu) {
            if (isContextEafApp()) {
                ArrayList<EAFNavItems> cachedPrimaryNavItems = getPrimaryNavItems();
                String title = getString(R.string.btm_nav_menu);
                Fragment fragment = NavItemsFragment.newInstance(cachedPrimaryNavItems, NavMenuAdapterTypes.PRIMARY_NAV.name());
                replaceFragment(fragment, title);
                setActionBarLogoOrTitle(false, title);
                // The spinner appears only when the menu API was never called and nothing is
                // cached, because otherwise the fragment already has items or no callback will
                // come to dismiss it.
                boolean shouldShowMenuLoadingSpinner = (!hasCalledEafApi && cachedPrimaryNavItems.size() == 0);
                if (shouldShowMenuLoadingSpinner) {
                    showSpinner(SpinnerTag.EAF);
                }
                shouldDisplayHomeButton(false);
            } else if (isMobileSiteDefApp()) {
                ArrayList<MobileSiteDefNavItem> cachedPrimaryNavItems = HLWebViewUtil.getMobileSiteDefPrimaryNavItems(this);
                String title = getString(R.string.btm_nav_menu);
                Fragment fragment = NavItemsFragment.newMobileSiteDefInstance(cachedPrimaryNavItems, NavMenuAdapterTypes.PRIMARY_NAV.name());
                replaceFragment(fragment, title);
                setActionBarLogoOrTitle(false, title);
                boolean shouldShowMenuLoadingSpinner = (!hasCalledMobileSiteDefApi && cachedPrimaryNavItems.size() == 0);
                if (shouldShowMenuLoadingSpinner) {
                    showSpinner(SpinnerTag.EAF);
                }
                shouldDisplayHomeButton(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Stacks a fragment over the current one with its own back-stack entry, used for sub-menus and
     * settings. Setting the progress bar to GONE makes onProgressChanged ignore the page behind.
     * commitAllowingStateLoss lets this run after state is saved.
     */
    protected void addFragment(Fragment fragment, String tag, String title) {
        new FadeVisibilityAnimator(fragmentLayout).show(1);
        new FadeVisibilityAnimator(mWebView).hide(1);
        mProgressBar.setVisibility(View.GONE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.rl_fl_main, fragment, tag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setBreadCrumbTitle(title);
        fragmentTransaction.commitAllowingStateLoss();
        refreshOptionsMenuDelayed();
    }

    /**
     * Pops every entry down to and including the ones named "root_fragment", then replaces the
     * container and records a new root entry. Example: Downloads root plus one sub-menu, then a
     * tap on Notifications, leaves one entry holding Notifications.
     */
    protected void replaceFragment(Fragment fragment, String title) {
        new FadeVisibilityAnimator(fragmentLayout).show(1);
        new FadeVisibilityAnimator(mWebView).hide(1);
        fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mProgressBar.setVisibility(View.GONE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, 0 , 0, android.R.animator.fade_out);
        fragmentTransaction.replace(R.id.rl_fl_main, fragment);
        fragmentTransaction.addToBackStack("root_fragment");
        fragmentTransaction.setBreadCrumbTitle(title);
        fragmentTransaction.commitAllowingStateLoss();
        refreshOptionsMenuDelayed();
    }

    /**
     * Waits 250 ms so that onPrepareOptionsMenu, which inspects the fragment in the container,
     * runs after the queued fragment transactions have had time to take effect.
     */
    private void refreshOptionsMenuDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        }, 250);
    }

    /**
     * Pops the whole overlay stack and puts the empty base fragment back as the root. The progress
     * bar becomes INVISIBLE so page loads show it again.
     */
    protected void removeAllFragments() {
        new FadeVisibilityAnimator(fragmentLayout).hide(1);
        new FadeVisibilityAnimator(mWebView).show(1);
        mProgressBar.setVisibility(View.INVISIBLE);
        fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        insertBaseFragment();
        refreshOptionsMenuDelayed();
    }

    /**
     * The blank fragment tagged "empty_fragment_tag" marks that the page is showing.
     * onPrepareOptionsMenu and onBackPressed test for this tag.
     */
    protected void insertBaseFragment() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, 0, 0, android.R.animator.fade_out);
        ft.replace(R.id.rl_fl_main, new Fragment(), "empty_fragment_tag");
        ft.addToBackStack("root_fragment");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onNotificationItemSelected(@Nullable NotificareValues notificareValues) {
        navigation.setSelectedItemId(R.id.btm_navigation_home);
        openUrlFromNativeNav(notificareValues.getPathToRedirectTo(), false);
    }

    /**
     * A URL without a scheme is prefixed with the base URL's origin, and one with a scheme is used
     * as is. For example, a path such as "/a/b" becomes origin plus "/a/b". Remote links open in
     * the tab activity. Otherwise the bar is shown and the page loads when online, with
     * notification counts refreshed for EAF apps. When offline, the URL is stored as the WebView
     * tag for a later retry and the error view is shown.
     */
    public void openUrlFromNativeNav(@Nullable String url, boolean shouldLeaveApp) {
        if (url == null) {
            return;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            nativeNavUrlPrefix = HLServiceUtil.removePathFromBaseURL(HLSharePreference.getBaseWebUrl(this));
        } else {
            nativeNavUrlPrefix = "";
        }

        if (shouldLeaveApp) {
            Intent intent = new Intent(getApplicationContext(), HLTabViewActivity.class);
            String finalUrl = nativeNavUrlPrefix + url;
            intent.putExtra("HL_WEB_VIEW_URL", finalUrl);
            startActivity(intent);
        } else {
            showNativeNavIfEnabled();
            shouldDisplayHomeButton(false);
            HLCheckConnectivityImpl checkConnectivity = new HLCheckConnectivityImpl();
            if (checkConnectivity.isNetworkConnected(this)) {
                loadingUrlPresenter.loadUrl(mWebView, nativeNavUrlPrefix + url, this);
                if (isContextEafApp()) {
                    notificareCall = HLServiceUtil.callNotificareApi(this);
                }
            }
            else {
                mWebView.setTag(Uri.parse(nativeNavUrlPrefix + url));
                noConnectivityErrorView(mWebView, nativeNavUrlPrefix + url);
            }
        }
    }

    @Override
    public void onButtonSelected(@NotNull String buttonSelected, @NotNull String errorSource) {
        // Only the retry button acts; the error source tells retryFromError what to repeat.
        switch (buttonSelected) {
            case "ERROR_BUTTON_END_KEY":
                retryFromError(errorSource);
                break;
            default:
        }
    }

    @Override
    public void onPositiveButtonSelected() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onCanceled() { }

    @Override
    public void onNeutralButtonSelected() { }

    @Override
    public void onNegativeButtonSelected() { }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks setup as started, so the 30-second fallback in onCreate does nothing. Master sites,
     * and web-navigation apps on their first call, just show the content and record that. A later
     * call for those apps, or any call for native-navigation apps, starts the EAF or mobile site
     * definition calls, each guarded to run once per activity.
     */
    private void loadNavigationData() {
        isContentSetupStarted = true;
        if (!isMasterSite && (HLWebViewUtil.doesAppUseNativeNavigation(this) || isInitialContentShown)) {
            if (isContextEafApp()) {
                if (!hasCalledEafApi) {
                    HLWebViewUtil.startQuickStartLoadingView(this, getString(R.string.SETTING_UP_UI_STATUS));
                    eafCall = HLServiceUtil.callEAFNavApi(this);
                    hasCalledEafApi = true;
                }
                if(!hasCalledNotificareApi) {
                    hasCalledNotificareApi = true;
                    notificareCall = HLServiceUtil.callNotificareApi(this);
                }
            } else if (isMobileSiteDefApp()) {
                if (!hasCalledMobileSiteDefApi) {
                    HLWebViewUtil.startQuickStartLoadingView(this, getString(R.string.SETTING_UP_UI_STATUS));
                    // Cleared before the call so stale quick-nav URLs are not used while the new
                    // bottom bar is pending.
                    quickNavUrls.clear();
                    mobileSiteDefNavCall = HLServiceUtil.callMobileSiteDefApi(this);
                    hasCalledMobileSiteDefApi = true;
                }
            }
        } else {
            isInitialContentShown = true;
            showContent(true);
        }
    }

    /**
     * Cancels every in-flight call and the portal features job so their callbacks do not reach a
     * finishing activity. It then clears the stored session cookie and support id, broadcasts
     * "logoutFinished" locally and finishes. It is reached from session expiry, the sign-out
     * button and the messaging result.
     */
    private void logout() {
        if (eafCall != null) {
            eafCall.cancel();
        }
        if (notificareCall != null) {
            notificareCall.cancel();
        }
        if (mobileSiteDefNavCall != null) {
            mobileSiteDefNavCall.cancel();
        }
        if (portalFeaturesJob != null) {
            portalFeaturesJob.cancel(null);
        }
        if (challengesCall != null) {
            challengesCall.cancel();
        }
        if (phaCall != null) {
            phaCall.cancel();
        }
        HLSharePreference.clearSessionCookie(this);
        HLSharePreference.clearSupportId(this);
        Intent intent = new Intent();
        intent.setAction("logoutFinished");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    public void onCloudSessionFound() {
        if (BuildConfig.IS_WELLNESS_APP && !hasCsrfToken) {
            runOnUiThread(findcsrfToken());
        }

        if (!hasCalledBelnovelUserApi && isValdicEnabled) {
            HLServiceUtil.callBelnovelUserApi(this);
            hasCalledBelnovelUserApi = true;
        }

        if (!portalFeaturesInitialized) {
            portalFeaturesJob = HLServiceUtil.initializePortalFeaturesRepository(this);
            portalFeaturesInitialized = true;
        }

        loadNavigationData();
    }

    /**
     * Static entry point that clears the shared quick-nav map and starts a fresh mobile site
     * definition call for the given context.
     */
    public static void callMobileSiteDef(Context context){
        quickNavUrls.clear();
        mobileSiteDefNavCall = HLServiceUtil.callMobileSiteDefApi(context);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The session monitor is created in onCreate and stopped here.
        nativeSessionMonitor.stop();
    }

    /**
     * Intent extras are copied into preferences first, because the action-bar logo and the later
     * page loads read them from there. IDP apps hide the action bar and show a loader until
     * showContent. Other apps show the layout at once, with a snackbar for wellness apps.
     * Orientation is locked to portrait. Only IDP apps with EAF navigation get the bottom bar and
     * the notification badge set up here.
     */
    protected void initiateActivity(){
        setApplicationConfigurations(getIntent().getExtras());

        isIxravioIdpApp = HealtheLifeUtil.isIxravioIdpApp(this);

        actionBar = getSupportActionBar();
        setContentView(R.layout.activity_base_webview);
        isMasterSite = getIntent().getBooleanExtra("is_master_site", false);
        consumerNotificationServiceEnabled = HLSharePreference.getConsumerNotificationServiceEnabledBoolean(this);

        if (isIxravioIdpApp) {
            actionBar.hide();
            HLWebViewUtil.startQuickStartLoadingView(this, getString(R.string.LOADING_SESSION_STATUS));
        } else {
            // Only show content on load for non-ixravio IDP apps
            if (findViewById(R.id.web_view_ui_layout_id) != null) {
                findViewById(R.id.web_view_ui_layout_id).setVisibility(View.VISIBLE);
            }
            if (getIntent().getBooleanExtra("isWellnessApp", false)) {
                displaySnackBar();
            }
        }

        if (actionBar != null) {
            shouldDisplayHomeButton(false);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mWebView = findViewById(R.id.main_webView);
        mWebView = initWebView(R.id.main_webView, R.id.progress_bar);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.setWebViewClient(new HLBaseWebViewClient(this));

        fragmentLayout = findViewById(R.id.rl_fl_main);
        fragmentManager = getSupportFragmentManager();
        insertBaseFragment();

        if (isIxravioIdpApp && isContextEafApp()) {
            setActionBarLogoOrTitle(true, "");
            navigation = findViewById(R.id.btm_navigation_view);
            BottomNavigationUtil.setNavMenuItemThemeColors(navigation, this);
            navigation.setOnNavigationItemSelectedListener(this);
            navigation.setSelectedItemId(R.id.btm_navigation_home);
            BottomNavigationItemView notificationIconContainer = navigation.findViewById(R.id.btm_navigation_notifications);
            Drawable background = ContextCompat.getDrawable(this, R.drawable.notifications_badge);
            background.setTintList(ColorStateList.valueOf(HLThemingUtil.getBrandedAccentColor(this)));
            // The badge is inflated into the notifications item's own container so it sits on that
            // icon; showBadge later finds its text view by id.
            badge = getLayoutInflater().inflate(R.layout.notifications_badge_count, notificationIconContainer, false);
            notificationIconContainer.addView(badge);
            navigation.setVisibility(View.VISIBLE);
        }

        shouldRequestUserBiometric = getIntent().getBooleanExtra("webViewShowsBiometricDialog", false);
        isConsumerSdkApplinkPresent = getIntent().getBooleanExtra("isApplinkPresent", false);
        trackersEnabled = getIntent().getBooleanExtra("IS_TRACKERS_ENABLED", false);
        String notificationRegisterHost = getIntent().getStringExtra("notificationRegisterHost");
        // The registration host from the intent is saved even when the extra is missing, in which
        // case null is stored.
        HLSharePreference.setPushRegistrationHost(notificationRegisterHost, getBaseContext());

        // Tracker support needs both the wellness build flag and the trackers intent extra.
        isValdicEnabled = BuildConfig.IS_WELLNESS_APP && trackersEnabled;
        if (isValdicEnabled) {
            initBelnovel();
        }
    }


    /**
     * Must run after initiateActivity, which assigns mWebView. It creates the presenter that every
     * later loadUrl call uses.
     */
    protected void initiateFirstLoad() {
        loadingUrlPresenter = new LoadingUrlPresenterImpl();
        loadingUrlPresenter.loadUrl(mWebView, HLSharePreference.getBaseWebUrl(getBaseContext()), this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the WebView history so onRestoreInstanceState can bring it back.
        mWebView.saveState(savedInstanceState);
    }

    /**
     * Each value is written only when its extra is present, so a missing extra keeps what
     * preferences held before.
     */
    public void setApplicationConfigurations(Bundle extras) {
        if (extras != null) {
            if (extras.getString("ApplicationID") != null) {
                HLSharePreference.setIxravioAppID(extras.getString("ApplicationID"), getBaseContext());

            }
            if (extras.getString("VersionName") != null) {
                HLSharePreference.setIxravioAppVersion(extras.getString("VersionName"), getBaseContext());
            }
            if (extras.getString("HL_WEB_VIEW_URL") != null) {
                this.webViewUrl = extras.getString("HL_WEB_VIEW_URL");
                HLSharePreference.setBaseWebUrl(this.webViewUrl, getBaseContext());
            }
        }
    }

    /**
     * Appends the app id, a version and a fixed download identifier to the WebView's default user
     * agent. Apps without native navigation send the fixed version string here instead of the
     * stored app version.
     */
    public void setUserAgentIdVersion(WebView webView){
        String defaultUserAgent = webView.getSettings().getUserAgentString();
        String appId = HLSharePreference.getIxravioAppID(getBaseContext());
        String ixravioAppVersion;
        if (HLWebViewUtil.doesAppUseNativeNavigation(webView.getContext())) {
            ixravioAppVersion = HLSharePreference.getIxravioAppVersion(getBaseContext());
        } else {
            ixravioAppVersion = "101.5.99";
        }

        webView.getSettings().setUserAgentString(String.format("%s, ixravio-app-id: %s, ixravio-app-version: %s, download-identifier: %s", defaultUserAgent, appId, ixravioAppVersion, "AndroidMobileEmbeddedWebView"));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        settingsMenuItem = menu.findItem(R.id.settings);
        refreshMenuItem = menu.findItem(R.id.refresh);
        samsungHealthMenuItem = menu.findItem(R.id.connectToSamsungHealth);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isValdicCallSuccess) {
            samsungHealthMenuItem.setVisible(true);
        } else {
            samsungHealthMenuItem.setVisible(false);
        }
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.rl_fl_main);
        if (currentFragment != null && "empty_fragment_tag".equalsIgnoreCase(currentFragment.getTag())) {
            if (isIxravioIdpApp || !doesAppUseNativeNav() || hasCalledEafApi || hasCalledMobileSiteDefApi) {
                settingsMenuItem.setVisible(true);
            } else {
                settingsMenuItem.setVisible(false);
            }
            refreshMenuItem.setVisible(true);
        } else {
            settingsMenuItem.setVisible(false);
            refreshMenuItem.setVisible(false);
            samsungHealthMenuItem.setVisible(false);
        }
        return true;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        applyNativeNavTheme();
        super.onCreate(savedInstanceState);
        CookieManager.getInstance().setAcceptCookie(true);

        overridePendingTransition(0, 0);
        initiateActivity();

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Hard-coded to allow all media to autoplay.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        mWebView.setWebChromeClient(new HLBaseWebChromeClient());

        setUserAgentIdVersion(mWebView);
        initJavaScript();
        initiateFirstLoad();
        // The spinner is created only after the first load has been started, so showSpinner and
        // dismissSpinner rely on onCreate having finished.
        hlProgressSpinner = new HLProgressSpinnerImpl(this);
        final Handler handler = new Handler();
        // Show the content anyway if navigation setup has not started after this delay
        final long delay = 30000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isContentSetupStarted) {
                    showContent(false);
                }
            }
        }, delay);

        // When another native activity starts, the monitor takes control, and onActivityResult
        // gives it back. An expired session logs out.
        nativeSessionMonitor = new NativeSessionMonitor(this, mWebView);
        nativeSessionMonitor.subscribeToSessionEvents(this, new NativeSessionMonitor.SessionListener() {
            @Override
            public void onNativeActivityStarted() {
                nativeSessionMonitor.seizeControl();
            }

            @Override
            public void onSessionExpired() {
                logout();
            }
        });
        svgRequestBuilder = GlideApp.with(this)
                .as(PictureDrawable.class)
                .listener(new SvgSoftwareLayerSetter());
    }

    /**
     * Does nothing while offline, so the error view stays up. For notifications it repeats the API
     * call. For the page it retries the URL stored in the WebView tag, or else the current URL. It
     * rewrites a JavaScript route into a real URL and, if the URL still cannot be loaded, searches
     * the history backwards for one that can. The error view is reset after either retry.
     */
    private void retryFromError(String errorType){
        HLCheckConnectivityImpl connectivity = new HLCheckConnectivityImpl();
        boolean isOnline = connectivity.isNetworkConnected(this);
        if (isOnline) {
            switch (errorType) {
                case "NOTIFICATIONS_INTERNET_ERROR":
                    HLServiceUtil.callNotificareApi(this);
                    break;

                case "WEBVIEW_INTERNET_ERROR": {
                    Object tag = mWebView.getTag();
                    String retryUrl = tag != null ? tag.toString() : null;
                    if (retryUrl == null) {
                        retryUrl = mWebView.getUrl();
                    }
                    // Matches a URL that starts with javascript:$HL.Framework.routeToPath("...")
                    // and captures the quoted path.
                    Pattern pattern = Pattern.compile("^javascript:[$]HL\\.Framework\\.routeToPath\\(\"(.*)\"\\)");
                    retryUrl = resolveJavascriptRoute(retryUrl,pattern );

                    if (!HLWebViewUtil.urlIsLoadable(retryUrl)) {
                        WebBackForwardList backForwardList = mWebView.copyBackForwardList();
                        int i = -1;
                        boolean foundValidPrevEntry = false;
                        // Steps back one history entry at a time from the current one (offsets -1,
                        // -2, and so on). It stops at the first loadable entry that does not
                        // resolve to a javascript URL, or when the history runs out.
                        while (mWebView.canGoBackOrForward(i) && !foundValidPrevEntry) {
                            int pos = backForwardList.getCurrentIndex() + i;
                            String prevUrl = backForwardList.getItemAtIndex(pos).getUrl();
                            if(HLWebViewUtil.urlIsLoadable(prevUrl)) {
                                retryUrl = resolveJavascriptRoute(prevUrl,pattern );
                                foundValidPrevEntry = !retryUrl.startsWith("javascript:");
                            }
                            i--;
                        }
                    }
                    loadingUrlPresenter.loadUrl(mWebView, retryUrl, this);
                    showSpinner(SpinnerTag.WEBVIEW);
                }
            }
            HLWebViewUtil.resetErrorView(this);
        }
    }

    /**
     * A javascript URL in routeToPath form becomes the base URL's origin plus the captured path.
     * Example: routeToPath("/x/y") gives origin + "/x/y". Any other input is returned unchanged.
     */
    private String resolveJavascriptRoute(String retryUrl, Pattern pattern) {
        if (retryUrl.startsWith("javascript:")) {
            Matcher matcher = pattern.matcher(retryUrl);
            if (matcher.find()) {
                retryUrl = HLServiceUtil.removePathFromBaseURL(HLSharePreference.getBaseWebUrl(this)) + matcher.group(1);
            }
        }
        return retryUrl;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.settings) {
            if (isMasterSite && webViewUrl.equals(HLSharePreference.getBaseWebUrl(this))) {
                sendSettingsBroadcast(this);
            } else if (doesAppUseNativeNav()) {
                String settingsTitle = getString(R.string.SETTINGS);
                if (isContextEafApp()) {
                    ArrayList<EAFNavItems> cachedProfileNavItems = getProfileNavItems();
                    NavItemsFragment settingsFragment = NavItemsFragment.newInstance(cachedProfileNavItems, NavMenuAdapterTypes.PROFILE_NAV.name());
                    addFragment(settingsFragment, "settings_fragment", settingsTitle);
                }
                else {
                    ArrayList<MobileSiteDefNavItem> cachedProfileNavItems = HLWebViewUtil.getMobileSiteDefProfileNavItems(this);
                    NavItemsFragment settingsFragment = NavItemsFragment.newMobileSiteDefInstance(cachedProfileNavItems, NavMenuAdapterTypes.PROFILE_NAV.name());
                    addFragment(settingsFragment, "settings_fragment", settingsTitle);
                }

                hideNativeNavIfEnabled();
                setBackArrowIcon(R.drawable.close);
                setActionBarLogoOrTitle(false, settingsTitle);
                showSignOutButton();
            } else {
                sendSettingsBroadcast(this);
            }
            return true;
        } else if (item.getItemId() == R.id.refresh) {
            mWebView.reload();
        } else if (item.getItemId() == R.id.connectToSamsungHealth) {
            final SamsungHealthPrePrompt samsungHealthPrePrompt = SamsungHealthPrePrompt.newInstance(false);
            samsungHealthPrePrompt.showAllowingStateLoss(getSupportFragmentManager(), "samsung_prompt_fragment");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both flags are set together, so the up arrow is shown and clickable, or hidden, as one.
     */
    protected void shouldDisplayHomeButton(boolean shouldDisplayButton) {
        if (shouldDisplayButton) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Local broadcast that a receiver elsewhere in the app turns into the settings screen.
     */
    protected void sendSettingsBroadcast(Context context){
        Intent intent = new Intent();
        intent.setAction("startSettingLibrary");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Picks the dark or light native-nav theme and colors the action bar with the branded primary
     * color. The null check covers having no action bar at this point.
     */
    private void applyNativeNavTheme() {
        if (HLWebViewUtil.doesAppUseNativeNavigation(this)) {
            if (HLThemingUtil.shouldUseDarkActionBarTheme(this)) {
                setTheme(R.style.NativeNavAppThemeDarkActionBar);
            } else {
                setTheme(R.style.NativeNavAppThemeLightActionBar);
            }
            // Since navigation bar changes based on the theme, we need to dynamically set the background color with the branded primary color
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(HLThemingUtil.getBrandedPrimaryColor(this)));
            }
        }
    }

    protected boolean isContextEafApp() {
        return HLWebViewUtil.isContextEafApp(this);
    }

    protected boolean isMobileSiteDefApp() {
        return HLWebViewUtil.isMobileSiteDefApp(this);
    }

    protected void showNativeNavIfEnabled() {
        if (HLWebViewUtil.doesAppUseNativeNavigation(this) && navigation != null) {
            new SlideVisibilityAnimator(navigation).show(1);
        }
    }

    protected void hideNativeNavIfEnabled() {
        if (HLWebViewUtil.doesAppUseNativeNavigation(this) && navigation != null) {
            new SlideVisibilityAnimator(navigation).hide(1);
        }
    }

    /**
     * Turns the "iqh" cookie for the URL into "iqh-session=value". It returns an empty string when
     * the cookie is absent or its value is empty.
     */
    protected String filterForIQHCookieAndFormIQHSessionCookieValue(String url) {
        String iqhCookieValue = getCookieValueForUrl(url, "iqh");
        if (!"".equals(iqhCookieValue)) {
            return "iqh-session=" + iqhCookieValue;
        }
        return "";
    }

    /**
     * Splits the cookie header on ";" and each pair on the first "=", so an "=" inside the value
     * is kept. Names are trimmed, pairs without "=" are skipped, and a later match replaces an
     * earlier one. Example: "a=1; iqh=ab=c" gives "ab=c" for "iqh".
     */
    public String getCookieValueForUrl(String url, String name) {
        String value = "";
        String cookie = CookieManager.getInstance().getCookie(url);

        if (cookie != null) {
            String[] cookieValues = cookie.split(";");
            for (String cookieValue : cookieValues) {
                String[] cookieEntry = cookieValue.split("=", 2);
                if (cookieEntry.length == 2) {
                    String currentCookieName = cookieEntry[0];
                    if (currentCookieName.trim().equals(name)) {
                        value = cookieEntry[1].trim();
                    }
                }
            }
        }
        return value;
    }

    /**
     * Puts a sign-out text button at the end of the action bar as its custom view. A later title
     * or logo replaces it, because those calls turn the custom view off or swap it.
     */
    private void showSignOutButton() {
        View customActionBarView = LayoutInflater.from(this).inflate(R.layout.sign_out_button, null);
        TextView textView = customActionBarView.findViewById(R.id.sign_out_button);
        textView.setTextColor(HLThemingUtil.getBrandedPrimaryContrastingColor(this));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.END);
        setActionBarCustomView(customActionBarView, layout);
    }

    @Override
    public void onBackPressed() {
        if (HLWebViewUtil.doesAppUseNativeNavigation(this)) {
            boolean didGoBack = false;
            Fragment currentBottomNavFragment = fragmentManager.findFragmentById(R.id.rl_fl_main);
            int backStackCount = fragmentManager.getBackStackEntryCount();
            if (backStackCount > 1) {
                // The immediate pop makes the container lookup that follows see the new top
                // fragment.
                didGoBack = fragmentManager.popBackStackImmediate();
                Fragment currentSubNav = fragmentManager.findFragmentById(R.id.rl_fl_main);
                if (!"settings_fragment".equalsIgnoreCase(currentSubNav.getTag())) {
                    showNativeNavIfEnabled();
                    boolean shouldUseHomeButton;
                    shouldUseHomeButton = currentSubNav instanceof NavItemsFragment && ((NavItemsFragment) currentSubNav).getNavMenuType().equalsIgnoreCase(NavMenuAdapterTypes.SEARCH_NAV.name());
                    if (currentSubNav instanceof DownloadsFragment && ((DownloadsFragment) currentSubNav).isSearchResult()) {
                        shouldUseHomeButton = true;
                    }
                    shouldDisplayHomeButton(shouldUseHomeButton);
                }
                if ("empty_fragment_tag".equalsIgnoreCase(currentSubNav.getTag())) {
                    setActionBarLogoOrTitle(true, "");
                    // Leaving settings switches back to the page without a fade; other fragments
                    // fade out.
                    boolean shouldShowAnimation = !"settings_fragment".equalsIgnoreCase(currentBottomNavFragment.getTag());
                    new FadeVisibilityAnimator(fragmentLayout).hide(shouldShowAnimation ? 1 : 0);
                    new FadeVisibilityAnimator(mWebView).show(shouldShowAnimation ? 1 : 0);
                }
                else {
                    int count = fragmentManager.getBackStackEntryCount();
                    // The new top back-stack entry's breadcrumb title is the title of the screen
                    // now showing; a downloads search shows its query instead.
                    String prevFragmentName = fragmentManager.getBackStackEntryAt(count - 1).getBreadCrumbTitle().toString();
                    if (currentSubNav instanceof DownloadsFragment && ((DownloadsFragment) currentSubNav).isSearchResult()) {
                        prevFragmentName = ((DownloadsFragment) currentSubNav).getSearchQuery();
                    }
                    setActionBarLogoOrTitle(false, prevFragmentName);
                }

                if ("settings_fragment".equalsIgnoreCase(currentSubNav.getTag())) {
                    actionBar.setHomeAsUpIndicator(R.drawable.close);
                    showSignOutButton();
                }
            }
            if (backStackCount == 1 && !"empty_fragment_tag".equalsIgnoreCase(currentBottomNavFragment.getTag())) {
                int navId = R.id.btm_navigation_home;
                if (currentBottomNavFragment instanceof DownloadsFragment && ((DownloadsFragment) currentBottomNavFragment).isSearchResult()) {
                    navId = R.id.btm_navigation_downloads;
                }
                showNativeNavIfEnabled();
                navigation.setSelectedItemId(navId);
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                if (navId == R.id.btm_navigation_downloads) {
                    setActionBarLogoOrTitle(false, getString(R.string.btm_nav_downloads));
                } else {
                    setActionBarLogoOrTitle(true, "");
                }
                didGoBack = true;
            }

            if (!didGoBack) {
                setActionBarLogoOrTitle(true, "");
                shouldDisplayHomeButton(false);
                mProgressBar.setVisibility(View.INVISIBLE);
                HLWebViewUtil.onWebViewBack(mWebView, false, this, isConsumerSdkApplinkPresent);
            }
        } else {
            HLWebViewUtil.onWebViewBack(mWebView, false, this, isConsumerSdkApplinkPresent);
        }
        refreshOptionsMenuDelayed();
    }

    @Override
    public void displayToast(String message) {
        Context context = getBaseContext();
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    @SuppressLint("JavascriptInterface")
    public void initJavaScript() {
        mWebView.addJavascriptInterface(new HLBaseJavascriptAppInterfaceImpl(this), "Android");
    }

    /**
     * Setting this to false lets loadNavigationData start the mobile site definition call again.
     */
    public void setHasCalledMobileSiteDefApi(boolean hasCalledMobileSiteDefApi) {
        this.hasCalledMobileSiteDefApi = hasCalledMobileSiteDefApi;
    }

    public boolean getHasCalledMobileSiteDefApi() {
        return this.hasCalledMobileSiteDefApi;
    }

    @Override
    public void noConnectivityErrorView(WebView webView, String url) {
        showContent(false);
        String headingText = getString(R.string.NOT_CONNECTED_TITLE);
        String messageText = getString(R.string.NOT_CONNECTED_MESSAGE);
        String buttonText = getString(R.string.retry);
        HLWebViewUtil.displayErrorView(this, headingText, messageText, buttonText, "WEBVIEW_INTERNET_ERROR");
    }

    /**
     * Requests camera and microphone together through the serial permission queue.
     */
    public void requestAmwellPermissions() {
        requestPermissions(new CameraAudioPermissionRequest());
    }

    protected void displaySnackBar(){
        // Shown for 30 seconds. Its action broadcasts "restartApp" locally and finishes this
        // activity. The navigation API callbacks hide it when they arrive.
        wellnessSnackbar = Snackbar.make(findViewById(R.id.parentLayoutID), getString(R.string.unable_to_login_message), 30000).setAction(getString(R.string.home), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction("restartApp");
                        LocalBroadcastManager.getInstance(HLBaseWebViewActivity.this).sendBroadcast(intent);
                        finish();
                    }
                });

        View wellnessSnackbarView = wellnessSnackbar.getView();
        TextView snackbarText = wellnessSnackbarView.findViewById(R.id.snackbar_text);
        snackbarText.setMaxLines(3);
        wellnessSnackbar.show();
    }

    /**
     * Accepts null, since the snackbar exists only when displaySnackBar ran.
     */
    public void hideWellnessRegistrationSnackbar(Snackbar snackbar){
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    /**
     * Initializes the tracker SDK. It reattaches the session and health listeners only when a
     * session user already exists and the pre-prompt reports a completed connection; new sessions
     * get their listener in onBelnovelUserServiceCallSuccess.
     */
    private void initBelnovel(){
        Context context = getApplicationContext();
        BelnovelMobile.getInstance().initialize(context);
        if (Session.getInstance().getUser() != null &&
                SamsungHealthPrePrompt.Companion.getHasUserConnectedToSamsungHealth()) {
            SHealthManager.getInstance().observeCurrentSubscriptions();
            Session.getInstance().setSessionListener(SESSION_LISTENER);
            SHealthManager.getInstance().setSHealthListener(SamsungHealthUtil.SHEALTH_LISTENER);
        }
    }

    /**
     * Local broadcast asking a receiver elsewhere in the app to schedule the tracker notification.
     */
    private void scheduleTrackerNotification(){
        Intent intent = new Intent();
        intent.setAction("trackerNotification");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns the lookup as a Runnable so onCloudSessionFound can run it on the UI thread. The
     * page result arrives as a JSON string, and a null script result comes back as the text
     * "null", which is rejected. A token stops further lookups and starts the wellness token call
     * unless it has been made already.
     */
    protected Runnable findcsrfToken() {
        return () -> mWebView.evaluateJavascript(
                HLJavascriptUtil.getCsrfToken(), value -> {
                    if (value != null && !value.isEmpty() && !value.equals("null")) {
                        hasCsrfToken = true;
                        if (!hasCalledWellnessSessionTokensApi){
                            HLServiceUtil.callWellnessTokensServiceApi(HLBaseWebViewActivity.this, value);
                        }
                    }

                });
    }

    /**
     * Created in onCreate, which onDestroy relies on.
     */
    private NativeSessionMonitor nativeSessionMonitor = null;
    private boolean portalFeaturesInitialized = false;
    private Job portalFeaturesJob = null;
    private boolean hasShownChallengeNotification = false;
    private boolean hasCsrfToken = false;

    /**
     * Stays null until the first accepted bottom-nav tap, so the first tap is never debounced.
     */
    @Nullable
    private Long lastNavigationTimeMillis = null;

    @Nullable
    protected Call<ChallengesModel> challengesCall = null;

    @Nullable
    protected Call<PHAModel> phaCall = null;

    private boolean trackersEnabled = false;
    private boolean hasScheduledTrackerNotification = false;
    /**
     * Lets the second loadNavigationData call of a web-navigation app go on to the navigation
     * APIs.
     */
    private boolean isInitialContentShown = false;
    /**
     * Checked by the 30-second fallback in onCreate, which shows the content only if navigation
     * setup never started.
     */
    private boolean isContentSetupStarted = false;

}
