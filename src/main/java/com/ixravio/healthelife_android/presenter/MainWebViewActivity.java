package com.ixravio.healthelife_android.presenter;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.healthelife_android.broadcastReceiver.WebViewBroadcastReceiver;
import com.ixravio.healthelife_android.interfaces.WebViewBroadcastListener;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.LoadingUrlPresenterImpl;
import com.ixravio.healthelife_android.util.AuthenticationSession;
import com.ixravio.healthelife_android.util.HealtheLifeUtil;

/**
 * The portal web view that sign-in, biometrics and push open. It loads the site's base url, with
 * the session's access token when there is one; a tapped push ("notification-selected") opens its
 * "msg-url" instead. It also answers the web view's local broadcasts.
 */
public class MainWebViewActivity extends HLBaseWebViewActivity implements WebViewBroadcastListener {

    private final WebViewBroadcastReceiver broadcastReceiver = new WebViewBroadcastReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"startSettingLibrary", "startChangeSiteActivity", "trackerNotification",
                "logoutFinished", "backButtonPressedOnAppLink", "loadQuickStart", "restartApp"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void initiateFirstLoad() {
        String messageUrl = getIntent().getStringExtra("msg-url");
        String grant = AuthenticationSession.getInstance().getGrant();
        loadingUrlPresenter = new LoadingUrlPresenterImpl();
        if (getIntent().getBooleanExtra("notification-selected", false) && !TextUtils.isEmpty(messageUrl)) {
            openUrlFromNativeNav(messageUrl, false);
        } else if (HealtheLifeUtil.isStringPresent(grant)) {
            loadingUrlPresenter.loadUrlWithBearerToken(mWebView, HLSharePreference.getBaseWebUrl(this), this, "Bearer " + grant);
        } else {
            super.initiateFirstLoad();
        }
    }

    @Override
    public void startSettingsActivity() {
        // Left to the settings screen (SettingsBuilder / SettingsMainActivity).
    }

    @Override
    public void startChangeSiteActivity() {
        HealtheLifeUtil.startSiteChangeActivity(this);
    }

    @Override
    public void scheduleTrackerNotification() {
        // Left to the wellness reminders (LocalNotificationUtil).
    }

    @Override
    public void onLogoutReceived() {
        HealtheLifeUtil.performSessionCleanUp();
        HealtheLifeUtil.startQuickStartActivity(this);
    }

    @Override
    public void onBackPressedForAppLink() {
        finish();
    }

    @Override
    public void startQuickStartActivity() {
        HealtheLifeUtil.startQuickStartActivity(this);
        finish();
    }

    @Override
    public void restartApp() {
        HealtheLifeUtil.startQuickStartActivity(this);
    }
}
