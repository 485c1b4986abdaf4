/*
 * Sets up the sign-in web view with its own client, then loads the sign-in or onboarding page with
 * a new challenge code kept in QuickStartViewActivity's static field. The client hands the
 * successful_login redirect to onSuccessfulLogin, which decrypts the tokens with that same field,
 * so the code must not change between the page load and the redirect. The push and cloud-session
 * callbacks do nothing on this screen.
 */
package com.ixravio.healthelife_android.presenter;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.LoadingUrlPresenterImpl;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLWebViewUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient;
import com.ixravio.healthelife_android.model.SiteModel;
import com.ixravio.healthelife_android.util.AuthenticationSession;
import com.ixravio.healthelife_android.util.BuildVar;
import com.ixravio.healthelife_android.util.HealtheLifeUtil;
import com.ixravio.healthelife_android.util.ParsingAccessTokens;
import com.ixravio.healthelife_android.util.SiteChangeUtil;

import java.util.UUID;

/**
 * Signs in on the selected site's IdP page, or on its onboarding page with the extra
 * "shouldShowOnboarding". Each sign-in sends a fresh challenge code; the successful-login redirect
 * carries the tokens encrypted with it. They are kept in the session and the main web view opens;
 * with the extra "webViewShowsBiometricDialog" (sign-in started to enable biometrics) it then asks
 * to encrypt the refresh token.
 */
public class LoginWebViewActivity extends HLBaseWebViewActivity {

    @Override
    protected void initiateActivity() {
        setApplicationConfigurations(getIntent().getExtras());
        setContentView(R.layout.activity_tab_view);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        mWebView = initWebView(R.id.tab_webView, R.id.progress_bar_tab);
        // The login client intercepts the successful_login redirect and keeps every web link in
        // this view.
        mWebView.setWebViewClient(new LoginWebViewClient());
    }

    @Override
    protected void initiateFirstLoad() {
        SiteModel site = SiteChangeUtil.getSelectedSiteModel(this);
        String idpUrl = SiteChangeUtil.getSelectedSiteIdpAuthUrl(this);
        // Exactly one slash joins the two parts: an IdP url ending in "/auth" or "/auth/" both
        // become ".../auth/", followed by BuildVar's IdP auth path formatted with the host of the
        // site's base url.
        String signInUrl = (idpUrl.endsWith("/") ? idpUrl : idpUrl + "/")
                + String.format(new BuildVar().getIdpAuthPath(), Uri.parse(site.getBaseUrl()).getHost());
        String url = getIntent().getBooleanExtra("shouldShowOnboarding", false) ? site.getOnboardingUrl() : signInUrl;
        // A new code on each first load; this static field is what onSuccessfulLogin later
        // decrypts with.
        QuickStartViewActivity.challenge_code = UUID.randomUUID().toString();
        loadingUrlPresenter = new LoadingUrlPresenterImpl();
        // appendQueryParameter encodes the code and keeps any query the page url already has.
        loadingUrlPresenter.loadUrl(mWebView, Uri.parse(url).buildUpon()
                .appendQueryParameter("challenge_code", QuickStartViewActivity.challenge_code).build().toString(), this);
    }

    private void onSuccessfulLogin(String url) {
        boolean enrolBiometrics = getIntent().getBooleanExtra("webViewShowsBiometricDialog", false);
        try {
            ParsingAccessTokens tokens = new ParsingAccessTokens(url, QuickStartViewActivity.challenge_code, true);
            AuthenticationSession.getInstance().setGrant(tokens.getDecryptedAccessToken());
            AuthenticationSession.getInstance().setRefreshToken(tokens.getDecryptedRefreshToken());
            if (enrolBiometrics) {
                userBiometricValue = tokens.getDecryptedRefreshToken();
            }
        } catch (Exception e) {
            // Any parse or decrypt failure ends here: the error is shown and the activity stays
            // open, and a grant set before the failure stays in the session.
            logger.logHandledException(e, "login_process", "token_parse_failure");
            HealtheLifeUtil.displayTokenServiceFailureError(false, this);
            return;
        }
        // Reached only after both tokens are stored; finish drops the sign-in screen from the back
        // stack.
        HealtheLifeUtil.startMainWebViewService(enrolBiometrics, this);
        finish();
    }

    @Override
    public void onBackPressed() {
        HLWebViewUtil.onWebViewBack(mWebView, true, this, false);
    }

    /**
     * The base client still stores the portal cookies on each finished page before it reaches
     * these empty callbacks.
     */
    @Override
    public void doNotificationRegistration(String deviceId) {
    }

    @Override
    public void onCloudSessionFound() {
    }

    /**
     * Keeps the IdP's pages in the web view and catches the redirect to "successful_login".
     */
    private class LoginWebViewClient extends HLBaseWebViewClient {

        LoginWebViewClient() {
            super(LoginWebViewActivity.this);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Matched on the path alone, on any host; returning true keeps the web view from
            // loading the redirect, whose url carries the encrypted tokens.
            if ("/successful_login".equals(uri.getPath())) {
                onSuccessfulLogin(uri.toString());
                return true;
            }
            // Every http or https url loads here whatever its host or gesture; other schemes, such
            // as a mailto: link, go through the base client, which opens them in another app and
            // returns true.
            return !isWebUrl(uri) && super.shouldOverrideUrlLoading(view, request);
        }
    }
}
