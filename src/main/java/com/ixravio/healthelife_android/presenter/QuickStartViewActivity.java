/*
 * Runs the quick-start sign-in screen: it brands the layout, then sends the user to site search,
 * web login, onboarding, site change or biometric unlock. On create and on each resume it checks
 * biometric state for the selected realm. A successful unlock yields a refresh token, which is
 * traded over Retrofit for an access token; the token callback then starts the login flow. Each
 * network-bound action checks connectivity first, and offline it shows an error view. Pressing
 * that view's button restores the layout and clears the static shouldPromptForBiometrics flag, so
 * later resumes do not open the biometric dialog on their own.
 */
package com.ixravio.healthelife_android.presenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.ixravio.consumer_mobile_sdk.publicfacing.ConsumerSDKListener;
import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.interfaces.TokenServiceListener;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.BiometricCryptoManager;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore.Companion.AUTH_PREF;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricStateHelper;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application.ApplicationActivity;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.error.ErrorView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLConnectivityCheck;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLCheckConnectivityImpl;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLWebViewUtil;
import com.ixravio.healthelife_android.model.SiteModel;
import com.ixravio.healthelife_android.model.TokenServiceResponseModel;
import com.ixravio.healthelife_android.restful.MobileServerApi;
import com.ixravio.healthelife_android.retrofitApiCallbacks.TokenServiceApiCallBack;
import com.ixravio.healthelife_android.util.AuthenticationSession;
import com.ixravio.healthelife_android.util.CustomTabsUtil;
import com.ixravio.healthelife_android.util.HealtheLifeUtil;
import com.ixravio.healthelife_android.util.SiteChangeUtil;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Retrofit;

public class QuickStartViewActivity extends ApplicationActivity implements ErrorView.OnErrorPageItemSelectedListener,
        TokenServiceListener, BiometricCryptoManager.BiometricCryptographicResult, ConsumerSDKListener, HLConnectivityCheck,
        NativeAlertView.NativeAlertListener {

    public static boolean hasCalledFeatureFlag = false;
    /**
     * Static, so it outlives this instance. onResume passes it to setUpFingerprint, and
     * onButtonSelected sets it false after an error; nothing in this class sets it back to true.
     */
    public static boolean shouldPromptForBiometrics = true;
    public static String challenge_code ;
    protected ConstraintLayout constraintLayout;
    protected ConstraintLayout quickStartConstraintLayout;
    protected TextView changeSiteButton;
    protected final Logger logger = new Logger();
    protected Button loginButton, loginWithFingerPrintButton, learnMoreButton;
    protected CustomTabsUtil learnMoreCustomTab;
    protected ImageView logoImageView;
    /**
     * Created in onCreate before the first setUpFingerprint call; onResume depends on that, since
     * it always runs after onCreate.
     */
    private BiometricCryptoManager biometricCryptoManager;
    /**
     * Builds a Retrofit client for the selected site's auth server and asks for a token with grant
     * type refresh_token, using the refresh token now held in AuthenticationSession. Callers must
     * store that token first, as cryptoResultCallback does. The call runs asynchronously, and
     * TokenServiceApiCallBack reports back through onTokenServiceCallSuccess or
     * onTokenServiceCallFailure on this activity.
     */
    private void refreshAccessToken() {
        String authUrl = SiteChangeUtil.getAuthServerUrl(SiteChangeUtil.getSelectedSiteModel(this), this);
        String consumerClientId = SiteChangeUtil.getAuthClientId(SiteChangeUtil.getSelectedSiteModel(this), this);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Ixravio-App-ID", "com.example.app");
        Retrofit retrofit = RetrofitClient.getRetrofitInstance(authUrl, headers);
        MobileServerApi mobileServerApi = retrofit.create(MobileServerApi.class);
        Call<TokenServiceResponseModel> call = mobileServerApi.getAccessToken(AuthenticationSession.getInstance().getRefreshToken(), consumerClientId, "refresh_token");
        call.enqueue(new TokenServiceApiCallBack(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero for both resources turns off the enter and exit transition animation.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_quick_start_view);
        learnMoreCustomTab = new CustomTabsUtil(this);
        setUpQuickStartLayout();
        biometricCryptoManager = new BiometricCryptoManager(this);
        biometricCryptoManager.resetBiometricStateAndShowDialogIfNeeded(SiteChangeUtil.getSelectedRealmID(this));
        // When biometrics cannot be used for this realm and a stored intent URL is waiting, this
        // goes straight to login instead of waiting for a tap. The new View only fills the
        // click-handler signature; loadLoginWebView never reads it.
        if (!BiometricStateHelper.userCanUseBiometricAuth(this, SiteChangeUtil.getSelectedRealmID(this)) && !HLSharePreference.getIntentUrl(this).isEmpty()) {
            loadLoginWebView(new View(this));
        }
    }

    protected void setUpQuickStartLayout() {
        loginButton = findViewById(R.id.login_button_id);
        learnMoreButton = findViewById(R.id.learn_more_button_id);
        constraintLayout = findViewById(R.id.activity_layout_id);
        quickStartConstraintLayout = findViewById(R.id.quickStartLayout);
        loginWithFingerPrintButton = findViewById(R.id.login_with_fingerprint_button_id);
        changeSiteButton = findViewById(R.id.change_site_button_id);
        logoImageView = findViewById(com.mystlukes.play.R.id.imageView);
        // INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
        if (HLSharePreference.getIsSingleSiteApp(this)) {
            changeSiteButton.setVisibility(View.INVISIBLE);
        }
        // A pre-draw listener runs after layout has measured the logo, so its measured width is
        // valid here.
        logoImageView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removing itself first makes the listener run once; setting the height
                        // and requesting layout would otherwise start another pass that calls it
                        // again.
                        logoImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                        logoImageView.requestLayout();
                        // Height is set to the measured width, which makes the logo square: a logo
                        // measured 240 px wide gets a height of 240 px, and 240 is saved to
                        // preferences.
                        int logoImageViewHeight = logoImageView.getMeasuredWidth();
                        logoImageView.getLayoutParams().height = logoImageViewHeight;
                        HLSharePreference.setQuickStartImageViewWidth( logoImageViewHeight, QuickStartViewActivity.this);
                        // Returning true lets the current draw go ahead.
                        return true;
                    }
                });
        if (isLearnMoreUrlEmpty()) {
            learnMoreButton.setVisibility(View.GONE);
        }
        // One Drawable instance becomes the background of both buttons, so the colour filter set
        // on it tints both outlines.
        Drawable buttonOutlineShape = ContextCompat.getDrawable(this, R.drawable.custom_border_quick_start);
        buttonOutlineShape.setColorFilter(HLThemingUtil.getBrandedSecondaryColor(this), PorterDuff.Mode.SRC_ATOP);

        constraintLayout.setBackgroundColor(HLThemingUtil.getBrandedQuickStartColor(this));
        changeSiteButton.setTextColor(HLThemingUtil.getBrandedQuickStartContrastingColor(this));
        loginWithFingerPrintButton.setBackground(buttonOutlineShape);
        loginWithFingerPrintButton.setTextColor(HLThemingUtil.getBrandedSecondaryContrastingColor(this));
        loginButton.setBackground(buttonOutlineShape);
        loginButton.setTextColor(HLThemingUtil.getBrandedSecondaryContrastingColor(this));
        learnMoreButton.setTextColor(HLThemingUtil.getBrandedQuickStartContrastingColor(this));
    }

    /**
     * Hook for subclasses. The base version returns true, so setUpQuickStartLayout removes the
     * learn-more button with GONE unless a subclass overrides this.
     */
    protected boolean isLearnMoreUrlEmpty() {
        return true;
    }

    /**
     * Click handler. When online it logs the action and opens a custom tab; when offline it shows
     * the not-connected error with code LEARN_MORE_INTERNET_ERROR.
     */
    public void loadLearnMoreCustomTab(View view) {
        if (isNetworkConnected(getBaseContext())) {
            logger.logUserAction("login_process", "learn_more", null);
            learnMoreCustomTab.setToUseBackArrow();
            learnMoreCustomTab.openCustomTab("");
        } else {
            displayErrorView(getString(R.string.NOT_CONNECTED_TITLE),
                    getString(R.string.NOT_CONNECTED_MESSAGE),
                    getString(android.R.string.ok),
                    "LEARN_MORE_INTERNET_ERROR");
        }

    }

    public void loadLoginWebView(View view) {
        SiteModel selectedSiteModel = SiteChangeUtil.getSelectedSiteModel(this);
        // Checks run in order. The onboarding alert comes first, but only if it has not yet been
        // shown for this site's base URL, the site has an onboarding URL and the device is online.
        // Otherwise, if online, the normal login logic runs; if offline, an error shows, even when
        // onboarding is still pending.
        if (!HLSharePreference.getHasOnboardingAlertShown(selectedSiteModel.getBaseUrl(), this) &&
                !selectedSiteModel.getOnboardingUrl().isEmpty()
                && isNetworkConnected(getBaseContext())) {
            HealtheLifeUtil.buildOnboardingAlert(this, this)
                    .showAllowingStateLoss(getSupportFragmentManager(), "ONBOARDING_DIALOG");
        } else if (isNetworkConnected(getBaseContext())) {
            performLoginLogic();
        } else {
            displayErrorView(getString(R.string.NOT_CONNECTED_TITLE),
                    getString(R.string.NOT_CONNECTED_MESSAGE),
                    getString(android.R.string.ok),
                    "SIGN_IN_INTERNET_ERROR");
        }
    }

    @Override
    public void onTokenServiceCallSuccess(TokenServiceResponseModel tokenServiceResponseModel) {
        // The access token is stored as the session grant before the login flow starts, because
        // initiateLoginFlow reads it back from the session.
        AuthenticationSession.getInstance().setGrant(tokenServiceResponseModel.getAccessToken());
        HealtheLifeUtil.initiateLoginFlow(this, AuthenticationSession.getInstance().getGrant());
    }

    @Override
    public void onTokenServiceCallFailure(boolean isRefreshTokenCall) {
        HealtheLifeUtil.displayTokenServiceFailureError(isRefreshTokenCall, this);
    }

    @Override
    public void onSuccess() {
        // Success from the consumer SDK starts the main web view service with false as its flag.
        HealtheLifeUtil.startMainWebViewService(false, this);
    }

    @Override
    public void cryptoResultCallback(@NotNull String result, boolean isError) {
        // The double-brace initialiser builds an anonymous HashMap subclass that already holds the
        // location entry. It stays mutable, so the error branch can add the result to it.
        Map<String, Object> eventAttributes = new HashMap<String, Object>() {{
            put("hl_location", QuickStartViewActivity.this.getClass().getSimpleName());
        }};
        // The stored biometric preference is logged before the branch, so events from either path
        // carry the current state.
        logger.setGlobalAttribute("hl_biometric_state", BiometricCryptoStore.Companion.getAuthPref(getBaseContext(), SiteChangeUtil.getSelectedRealmID(this)).toString());
        if (!isError) {
            logger.logUserAction("login_process", "biometric_state_change", eventAttributes);
            // The quick-start controls are hidden and a loading view shown while the token refresh
            // runs; resetAfterInternetError makes them visible again.
            quickStartConstraintLayout.setVisibility(View.INVISIBLE);
            HLWebViewUtil.startQuickStartLoadingView(this, getString(R.string.LOGGING_IN_STATUS));
            // On success, result is kept as the refresh token that refreshAccessToken sends.
            AuthenticationSession.getInstance().setRefreshToken(result);
            refreshAccessToken();
        } else {
            // On error, result goes only into the logged attributes.
            eventAttributes.put("param_result", result);
            logger.logUserAction("login_process", "biometric_state_change", eventAttributes);
            // Passing false re-checks button visibility without opening the biometric dialog
            // again.
            setUpFingerprint(false);
        }
    }

    protected void displayErrorView(String title, String errorMessage, String buttonName, String endIntent) {
        HLWebViewUtil.displayErrorView(this, title, errorMessage, buttonName, endIntent);
    }

    @Override
    public void onButtonSelected(@NotNull String endIntent, String errorCode) {
        // Only ERROR_BUTTON_END_KEY is handled; any other endIntent does nothing.
        switch (endIntent) {
            case "ERROR_BUTTON_END_KEY":
                // Cleared before the reset, so setUpFingerprint at the end of the reset and every
                // later onResume leave the dialog closed.
                shouldPromptForBiometrics = false;
                resetAfterInternetError(errorCode);
                break;
        }
    }

    private void resetAfterInternetError(String errorCode) {
        // Every listed case just breaks, so all codes, listed or not, get the same reset below.
        // errorCode must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (errorCode) {
            case ("USE_FINGERPRINT_INTERNET_ERROR"):
            case ("LEARN_MORE_INTERNET_ERROR"):
            case ("SIGN_IN_INTERNET_ERROR"):
                break;
        }
        // Drops any refresh token stored by an earlier cryptoResultCallback.
        AuthenticationSession.getInstance().setRefreshToken(null);
        HLWebViewUtil.resetErrorView(this);
        HLWebViewUtil.resetQuickStartLoaderView(this);
        // Undoes the INVISIBLE set in cryptoResultCallback's success branch.
        quickStartConstraintLayout.setVisibility(View.VISIBLE);
        setUpFingerprint(false);
    }

    @Override
    public void onFailure(String failureType) {
        // Every failureType is reported as a refresh-token failure.
        HealtheLifeUtil.displayTokenServiceFailureError(true, this);
    }

    public void changeSiteToView(View view) {
        HealtheLifeUtil.startSiteChangeActivity(this);
    }

    @Override
    public boolean isNetworkConnected(Context context) {
        // A new checker is made on each call, so no connectivity state is cached.
        HLCheckConnectivityImpl checkConnectivity = new HLCheckConnectivityImpl();
        return checkConnectivity.isNetworkConnected(context);
    }

    protected void performLoginLogic() {
        // Routing order: with no selected site, site search opens; if the app can use biometric
        // login, the login web view opens; otherwise the main web view service starts. Each of the
        // last two logs its own action name.
        if (HLSharePreference.getSelectedSiteModel(this).isEmpty()) {
            HealtheLifeUtil.startSiteSearchActivity(this);
        } else if (HealtheLifeUtil.appCanUseBiometricLogin(this)) {
            logger.logUserAction("login_process", "sso_sign_in", null);
            HealtheLifeUtil.startLoginWebViewActivity(this, false);
            overridePendingTransition(0, 0);
        } else {
            logger.logUserAction("login_process", "third_party_idp", null);
            HealtheLifeUtil.startMainWebViewService(false, this);
        }
    }


    @Override
    public void onBackPressed() {
        // With no consumer access token, back first closes an error view if one is shown. If none
        // is shown, a HOME intent sends the user to the launcher and this activity stays in place.
        // With a token, the whole task moves to the background.
        String accessToken = AuthenticationSession.getInstance().getConsumerAccessToken();
        if (!HealtheLifeUtil.isStringPresent(accessToken)) {
            if (getSupportFragmentManager().findFragmentById(R.id.error_view_frame_layout) != null) {

                HLWebViewUtil.resetErrorView(this);
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume re-checks biometric state and, if the static flag still allows it, opens the
        // unlock dialog.
        setUpFingerprint(shouldPromptForBiometrics);
        logger.setGlobalAttribute("hl_biometric_state", BiometricCryptoStore.Companion.getAuthPref(getBaseContext(), SiteChangeUtil.getSelectedRealmID(this)).toString());
    }

    /**
     * The parameter hides the static field with the same name. A pending onboarding alert wins and
     * returns early, before biometric state is touched, so button visibility stays as it was.
     * Otherwise there are three outcomes: biometrics usable, so the button shows and the dialog
     * may open; enabling allowed, so the button shows and the user can opt in; neither, so the
     * button is hidden but keeps its space.
     */
    protected void setUpFingerprint(boolean shouldPromptForBiometrics) {
        SiteModel selectedSiteModel = SiteChangeUtil.getSelectedSiteModel(this);
        if (!HLSharePreference.getHasOnboardingAlertShown(selectedSiteModel.getBaseUrl(), this) &&
                !selectedSiteModel.getOnboardingUrl().isEmpty()) {
            HealtheLifeUtil.buildOnboardingAlert(this, this)
                    .showAllowingStateLoss(getSupportFragmentManager(), "ONBOARDING_DIALOG");
            return;
        }
        biometricCryptoManager.resetBiometricStateAndShowDialogIfNeeded(SiteChangeUtil.getSelectedRealmID(this));
        if (BiometricStateHelper.userCanUseBiometricAuth(this, SiteChangeUtil.getSelectedRealmID(this))) {
            loginWithFingerPrintButton.setVisibility(View.VISIBLE);
            if (shouldPromptForBiometrics) {
                logger.logUserAction("login_process", "sign_in_with_biometrics", null);
                biometricCryptoManager.showBiometricUnlockDialogForString(SiteChangeUtil.getSelectedRealmID(this));
            }
        } else if (HealtheLifeUtil.shouldPromptToEnableBiometrics(this)) {
            loginWithFingerPrintButton.setVisibility(View.VISIBLE);
        } else {
            loginWithFingerPrintButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Click handler. When online and enabling is allowed, a confirm dialog appears: Enable saves
     * FP_ENABLED for the realm, then opens the login web view with its third flag true, while
     * Later just closes the dialog. When online and enabling is not allowed, passing true opens
     * the unlock dialog whatever the static flag holds.
     */
    public void signInWithFingerPrint(View v) {
        if (isNetworkConnected(getBaseContext())) {
            if (HealtheLifeUtil.shouldPromptToEnableBiometrics(this)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.enable_fingerprint)
                        .setMessage(R.string.enable_fp_message)
                        .setPositiveButton(R.string.enable, (dialog, which) -> {
                            BiometricCryptoStore.saveAuthPref(this, AUTH_PREF.FP_ENABLED, SiteChangeUtil.getSelectedRealmID(this));
                            HealtheLifeUtil.startLoginWebViewActivity(this, false, true);
                            overridePendingTransition(0, 0);
                        })
                        .setNegativeButton(R.string.later, null);
                AlertDialog dialog = alert.create();
                dialog.show();
            } else {
                setUpFingerprint(true);
            }
        } else {
            displayErrorView(getString(R.string.NOT_CONNECTED_TITLE),
                    getString(R.string.NOT_CONNECTED_MESSAGE),
                    getString(android.R.string.ok),
                    "USE_FINGERPRINT_INTERNET_ERROR");
        }
    }

    public void startOnboardingFlow() {
        Intent intent = new Intent(this, LoginWebViewActivity.class);
        intent.putExtra("shouldShowOnboarding", true);
        // The login web view opens with its second flag true.
        HealtheLifeUtil.startLoginWebViewActivity(this, true);
    }

    @Override
    public void onPositiveButtonSelected() {
        startOnboardingFlow();
    }

    /**
     * Neutral and cancel leave the screen as it is, so no login starts.
     */
    @Override
    public void onNeutralButtonSelected() {

    }

    @Override
    public void onNegativeButtonSelected() {
        performLoginLogic();
    }

    @Override
    public void onCanceled() {

    }
}
