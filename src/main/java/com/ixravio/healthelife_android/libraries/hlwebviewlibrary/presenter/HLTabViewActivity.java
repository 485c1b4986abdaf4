/*
 * Shows a web page in a tab-style screen whose up button closes it. initiateActivity inflates the
 * layout, sets up the action bar with an empty title, and gives mWebView an HLTabWebViewClient.
 * initiateFirstLoad relies on that mWebView to load the URL passed in the HL_WEB_VIEW_URL extra.
 * The menu shows refresh but hides settings, and back presses are handed to HLWebViewUtil.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLWebViewUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLTabWebViewClient;

public class HLTabViewActivity extends HLBaseWebViewActivity {



    @Override
    protected void initiateActivity() {
        setContentView(R.layout.activity_tab_view);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        actionBar.show();

        mWebView = initWebView(R.id.tab_webView, R.id.progress_bar_tab);
        mWebView.setWebViewClient(new HLTabWebViewClient(this));
    }

    @Override
    protected void initiateFirstLoad() {
        String url = getIntent().getStringExtra("HL_WEB_VIEW_URL");
        // Without the extra, no page is loaded and no presenter is created here.
        if(url != null){
            loadingUrlPresenter = new LoadingUrlPresenterImpl();
            loadingUrlPresenter.loadUrl(mWebView, url, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is set after the base call, so these choices override whatever the base
        // prepared.
        boolean result = super.onPrepareOptionsMenu(menu);
        settingsMenuItem.setVisible(false);
        refreshMenuItem.setVisible(true);
        return result;
    }

    @Override
    public void onBackPressed(){
        // Passes true and isConsumerSdkApplinkPresent along, and HLWebViewUtil decides how going
        // back in mWebView is handled.
        HLWebViewUtil.onWebViewBack(mWebView, true, this, isConsumerSdkApplinkPresent);
    }

    /**
     * This screen takes no action on notification registration or on a found cloud session.
     */
    @Override
    public void doNotificationRegistration(String registrationId) {
    }

    @Override
    public void onCloudSessionFound() {
    }
}
