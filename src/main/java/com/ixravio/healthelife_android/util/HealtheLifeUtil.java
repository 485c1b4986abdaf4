package com.ixravio.healthelife_android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.ixravio.consumer_mobile_sdk.publicfacing.ConsumerSDKListener;
import com.ixravio.healthelife_android.BuildConfig;
import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricStateHelper;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.BasicDialogFragment;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLWebViewUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient;
import com.ixravio.healthelife_android.presenter.LoginWebViewActivity;
import com.ixravio.healthelife_android.presenter.MainWebViewActivity;
import com.ixravio.healthelife_android.presenter.QuickStartViewActivity;
import com.ixravio.healthelife_android.presenter.SiteChangeActivity;
import com.ixravio.healthelife_android.presenter.SiteSearchActivity;

/**
 * App navigation and login glue: starts the app's screens and decides how the selected site signs
 * in.
 */
public class HealtheLifeUtil {

    /**
     * The alert records itself as shown for the selected site once it starts, so it is offered
     * only once per base URL.
     */
    public static BasicDialogFragment buildOnboardingAlert(NativeAlertView.NativeAlertListener listener, Context context) {
        NativeAlertView alert = new NativeAlertView.Builder(context)
                .setTitle(R.string.ONBOARDING_TITLE)
                .setMessage(R.string.ONBOARDING_MESSAGE)
                .setPositiveButton(R.string.ONBOARDING_POSITIVE)
                .setNegativeButton(R.string.ONBOARDING_NEGATIVE)
                .setListener(listener)
                .create();
        // Only the application context is held, so the observer does not keep an activity alive.
        final Context appContext = context.getApplicationContext();
        // Read now, so the flag is stored for the site selected when the alert was built, even if
        // the selection changes before it shows.
        final String baseUrl = SiteChangeUtil.getSelectedSiteBaseUrl(appContext);
        alert.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            // ON_START comes each time the dialog starts; setting the flag again changes nothing.
            if (event == Lifecycle.Event.ON_START) {
                HLSharePreference.setHasOnboardingAlertShown(baseUrl, true, appContext);
            }
        });
        return alert;
    }

    /**
     * Keeps the grant as the consumer access token of this session and reports the outcome to the
     * activity, which must be a ConsumerSDKListener.
     */
    public static void initiateLoginFlow(Activity activity, String grant) {
        // Throws ClassCastException when the activity is not a ConsumerSDKListener.
        ConsumerSDKListener listener = (ConsumerSDKListener) activity;
        // A null or empty grant fails with INVALID_GRANT and leaves the session as it was.
        if (isStringPresent(grant)) {
            AuthenticationSession.getInstance().setGrant(grant);
            // The same grant also becomes the consumer access token, which the quick start screen
            // reads as a live session.
            AuthenticationSession.getInstance().setConsumerAccessToken(grant);
            listener.onSuccess();
        } else {
            listener.onFailure("INVALID_GRANT");
        }
    }

    /**
     * Shows the error view; its button brings the quick start screen back
     * (QuickStartViewActivity.onButtonSelected).
     */
    public static void displayTokenServiceFailureError(boolean isRefreshTokenCall, Activity activity) {
        // The flag picks both message and tag. A refresh-token failure gives the session-expired
        // message with REFRESH_TOKEN_ERROR. Any other failure gives the generic message with
        // TOKEN_SERVICE_ERROR.
        HLWebViewUtil.displayErrorView(activity,
                activity.getString(R.string.SIGN_IN_FAILED_TITLE),
                activity.getString(isRefreshTokenCall ? R.string.SESSION_EXPIRED_MESSAGE : R.string.TRY_AGAIN_SYSTEM_ERROR_MESSAGE),
                activity.getString(android.R.string.ok),
                isRefreshTokenCall ? "REFRESH_TOKEN_ERROR" : "TOKEN_SERVICE_ERROR");
    }

    public static void startSiteChangeActivity(Context context) {
        context.startActivity(new Intent(context, SiteChangeActivity.class));
    }

    public static void startSiteSearchActivity(Context context) {
        // No EXTRA_IS_CHANGING_SITE is put, so a tap on a site selects it.
        context.startActivity(new Intent(context, SiteSearchActivity.class));
    }

    /**
     * Sites with a realm sign in through the Ixravio IdP, whose refresh token biometrics can
     * unlock.
     */
    public static boolean appCanUseBiometricLogin(Context context) {
        return isIxravioIdpApp(context);
    }

    /**
     * True when the selected site has a realm, so sign-in happens in the login web view rather
     * than in the portal page.
     */
    public static boolean isIxravioIdpApp(Context context) {
        return isStringPresent(SiteChangeUtil.getSelectedRealmID(context));
    }

    public static void startLoginWebViewActivity(Context context, boolean shouldShowOnboarding) {
        startLoginWebViewActivity(context, shouldShowOnboarding, false);
    }

    /**
     * webViewShowsBiometricDialog is true right after the user chose to enable biometrics, so the
     * web view offers to store the credential once signed in.
     */
    public static void startLoginWebViewActivity(Context context, boolean shouldShowOnboarding, boolean webViewShowsBiometricDialog) {
        Intent intent = new Intent(context, LoginWebViewActivity.class);
        // These extra names must match the ones LoginWebViewActivity reads.
        intent.putExtra("shouldShowOnboarding", shouldShowOnboarding);
        intent.putExtra("webViewShowsBiometricDialog", webViewShowsBiometricDialog);
        putAppConfiguration(intent, context);
        context.startActivity(intent);
    }

    /**
     * The app id and version the web views send with their requests.
     */
    private static void putAppConfiguration(Intent intent, Context context) {
        intent.putExtra("ApplicationID", BuildConfig.APPLICATION_ID);
        try {
            intent.putExtra("VersionName", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Without a version name the web view keeps the stored one.
        }
    }

    /**
     * Opens the selected site's portal in the main web view, configured for this build.
     */
    public static void startMainWebViewService(boolean webViewShowsBiometricDialog, Context context) {
        Intent intent = new Intent(context, MainWebViewActivity.class);
        // The base URL is the page loaded here; notificationRegisterHost below takes the portal
        // URL instead.
        intent.putExtra("HL_WEB_VIEW_URL", SiteChangeUtil.getSelectedSiteBaseUrl(context));
        putAppConfiguration(intent, context);
        // This app is never the master site and is never opened from an app link here.
        intent.putExtra("is_master_site", false);
        intent.putExtra("isWellnessApp", BuildConfig.IS_WELLNESS_APP);
        // Trackers are on exactly when this is the wellness build.
        intent.putExtra("IS_TRACKERS_ENABLED", BuildConfig.IS_WELLNESS_APP);
        intent.putExtra("notificationRegisterHost", SiteChangeUtil.getSelectedSitePortalUrl(context));
        intent.putExtra("webViewShowsBiometricDialog", webViewShowsBiometricDialog);
        intent.putExtra("isApplinkPresent", false);
        context.startActivity(intent);
    }

    public static boolean isStringPresent(String value) {
        // Both null and "" count as absent; a blank string such as " " counts as present.
        return value != null && !value.isEmpty();
    }

    /**
     * Biometric sign-in can be offered when the site and the device support it and the user has
     * not yet chosen for this realm.
     */
    public static boolean shouldPromptToEnableBiometrics(Context context) {
        String realmId = SiteChangeUtil.getSelectedRealmID(context);
        // The checks stop at the first false, so biometric state is only read for a site with a
        // realm.
        return isIxravioIdpApp(context)
                && HLSharePreference.getQSBiometricEnabledBoolean(context)
                && BiometricStateHelper.deviceHasBiometricsSetup(context)
                && !BiometricStateHelper.userHasSelectedABiometricAuthPreference(context, realmId);
    }

    /**
     * Ends the current session: tokens, web cookies and the cloud session flag.
     */
    public static void performSessionCleanUp() {
        AuthenticationSession session = AuthenticationSession.getInstance();
        session.setRefreshToken(null);
        session.setGrant(null);
        session.setConsumerAccessToken(null);
        // Removes every web view cookie, not only this site's. Removal runs asynchronously, and
        // nothing here waits for it.
        CookieManager.getInstance().removeAllCookies(null);
        // Reset here because removing the cookies does not update this flag.
        HLBaseWebViewClient.isCloudSessionCookiePresent = false;
    }

    public static void startQuickStartActivity(Context context) {
        Intent intent = new Intent(context, QuickStartViewActivity.class);
        // NEW_TASK lets a context that is not an activity start it. CLEAR_TOP closes the screens
        // above an existing quick start screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
