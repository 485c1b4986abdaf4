package com.ixravio.healthelife_android.presenter;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.broadcastReceiver.WebViewBroadcastReceiver;
import com.ixravio.healthelife_android.interfaces.WebViewBroadcastListener;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricStateHelper;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil;
import com.ixravio.healthelife_android.libraries.hlsettingslib.SettingsBuilder;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.LoadingUrlPresenterImpl;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil;
import com.ixravio.healthelife_android.model.TrackersNotificationModel;
import com.ixravio.healthelife_android.util.AuthenticationSession;
import com.ixravio.healthelife_android.util.HealtheLifeUtil;
import com.ixravio.healthelife_android.util.LocalNotificationUtil;
import com.ixravio.healthelife_android.util.SiteChangeUtil;

/**
 * The portal web view that sign-in, biometrics and push open. It loads the site's base url, with
 * the session's access token when there is one; a tapped push ("notification-selected") opens its
 * "msg-url" instead. It also answers the web view's local broadcasts.
 */
public class MainWebViewActivity extends HLBaseWebViewActivity implements WebViewBroadcastListener {

    /**
     * Registered in onCreate and removed in onDestroy, so it never outlives the activity.
     */
    private final WebViewBroadcastReceiver broadcastReceiver = new WebViewBroadcastReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        // The actions this receiver handles; an action left out here is never delivered to it.
        for (String action : new String[]{"startSettingLibrary", "startChangeSiteActivity", "trackerNotification",
                "logoutFinished", "backButtonPressedOnAppLink", "loadQuickStart", "restartApp"}) {
            filter.addAction(action);
        }
        // Local broadcasts only, so these actions come from within the app's own process.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, so no broadcast arrives while the activity is torn
        // down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * A tapped push's intent carries no push-registration host; the selected site's portal stands.
     */
    @Override
    protected void initiateActivity() {
        super.initiateActivity();
        // An intent with that extra leaves the stored push-registration host as it is.
        if (getIntent().getStringExtra("notificationRegisterHost") == null) {
            HLSharePreference.setPushRegistrationHost(SiteChangeUtil.getSelectedSitePortalUrl(this), this);
        }
    }

    @Override
    protected void initiateFirstLoad() {
        String messageUrl = getIntent().getStringExtra("msg-url");
        String grant = AuthenticationSession.getInstance().getGrant();
        loadingUrlPresenter = new LoadingUrlPresenterImpl();
        // A push url wins over the token; an empty url falls through to the normal load.
        if (getIntent().getBooleanExtra("notification-selected", false) && !TextUtils.isEmpty(messageUrl)) {
            openUrlFromNativeNav(messageUrl, false);
        } else if (HealtheLifeUtil.isStringPresent(grant)) {
            // The access token goes as a Bearer header on this first load.
            loadingUrlPresenter.loadUrlWithBearerToken(mWebView, HLSharePreference.getBaseWebUrl(this), this, "Bearer " + grant);
        } else {
            super.initiateFirstLoad();
        }
    }

    /**
     * Opens the app's settings in the branded app bar: biometric sign-in for the selected realm
     * when the site enables it and the device is set up for it, and Manage notifications.
     */
    @Override
    public void startSettingsActivity() {
        SettingsBuilder settings = new SettingsBuilder(this);
        // Biometric state is read for the selected realm, so each site shows its own setting.
        String realmId = HLSharePreference.getSelectedSiteRealmID(this);
        if (HLSharePreference.getQSBiometricEnabledBoolean(this) && BiometricStateHelper.deviceHasBiometricsSetup(this)) {
            settings.addCategory("sign_in", null, getString(R.string.SETTINGS_SIGN_IN_CATEGORY));
            // The callback outlives this screen in SettingsBuilder's list, so it holds the application.
            settings.addSwitchPreference(getString(R.string.SETTINGS_BIOMETRIC_SUMMARY),
                    getString(R.string.SETTINGS_BIOMETRIC_TITLE), "sign_in",
                    BiometricStateHelper.userHasTriggeredBiometricSwitch(getApplicationContext(), realmId),
                    BiometricStateHelper.userHasEnabledBiometricAuth(this, realmId));
        }
        // Notifications are always listed, whether or not the sign-in category is.
        settings.addCategory("notifications", null, getString(R.string.SETTINGS_NOTIFICATIONS_CATEGORY));
        settings.addManageNotificationsPreference(getString(R.string.SETTINGS_MANAGE_NOTIFICATIONS_SUMMARY),
                getString(R.string.SETTINGS_MANAGE_NOTIFICATIONS_TITLE), "notifications");
        settings.setCustomAppBarColor(HLThemingUtil.getBrandedPrimaryColor(this));
        // A "dark action bar" theme has light text; the settings flag asks for dark text instead.
        settings.setUseDarkActionBarTheme(!HLThemingUtil.shouldUseDarkActionBarTheme(this));
        settings.start();
    }

    @Override
    public void startChangeSiteActivity() {
        HealtheLifeUtil.startSiteChangeActivity(this);
    }

    @Override
    public void scheduleTrackerNotification() {
        // Like the challenge reminder: the site's tracker reminder, when push is allowed.
        TrackersNotificationModel tracker = SiteChangeUtil.getSelectedSiteModel(this).getTrackersNotification();
        if (HLSharePreference.getAllowPushNotificationBoolean(this) && tracker != null) {
            // The tracker path is added to the base url with its path removed, so it is relative
            // to the host.
            String url = HLServiceUtil.removePathFromBaseURL(HLSharePreference.getBaseWebUrl(this)) + tracker.getUrlPath();
            new LocalNotificationUtil(this, LocalNotificationUtil.NotificationType.TRACKER_NOTIFICATION, tracker.getTitle(),
                    tracker.getMessage(), tracker.getDelay(), tracker.getHour(), url, "trackerNotification").createAndScheduleNotification();
        }
    }

    @Override
    public void onLogoutReceived() {
        // The session is cleared before quick start opens; this activity is not finished here.
        HealtheLifeUtil.performSessionCleanUp();
        HealtheLifeUtil.startQuickStartActivity(this);
    }

    @Override
    public void onBackPressedForAppLink() {
        // Back from an app link leaves the portal by finishing this activity.
        finish();
    }

    @Override
    public void startQuickStartActivity() {
        HealtheLifeUtil.startQuickStartActivity(this);
        finish();
    }

    @Override
    public void restartApp() {
        // Unlike startQuickStartActivity, this does not finish the activity.
        HealtheLifeUtil.startQuickStartActivity(this);
    }
}
