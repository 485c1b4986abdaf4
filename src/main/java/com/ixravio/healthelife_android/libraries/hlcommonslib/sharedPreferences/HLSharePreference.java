/*
 * Gives the rest of the app static getters and setters for settings kept in one private
 * SharedPreferences file, with one constant key per setting. Every accessor opens that file
 * through prefs, so all of them share the same store and the same in-memory copy. Writes go
 * through apply, which updates that copy at once and saves to disk in the background, so a getter
 * called right after a setter already sees the new value. Missing values fall back per getter: ""
 * for strings, false for every boolean except push permission (true), null for the visited-site
 * set, and a build or fixed address for the server URLs.
 */
package com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixravio.healthelife_android.util.BuildVar;

import java.util.Set;

/**
 * HLSharePreference.java
 *
 * Static access to the app's stored settings, all kept in one SharedPreferences file. String
 * getters return "" when nothing is stored.
 */

public class HLSharePreference {

    /**
     * Name of the preferences file; changing it makes every stored value unreachable, because the
     * file holding the old values would no longer be opened.
     */
    private static final String PREFS_NAME = "hl_shared_preferences";

    /**
     * The string values are the names under which values are saved, so changing one orphans
     * whatever was stored under the old name. Each key is written and read as a single type;
     * SharedPreferences throws ClassCastException when a key is read as a type other than the one
     * stored.
     */
    private static final String BASE_WEB_URL = "base_web_url";
    private static final String HL_MOBILE_SERVER_URL = "hl_mobile_server_url";
    private static final String PROD_TEST_MOBILE_SERVER_URL = "prod_test_mobile_server_url";
    private static final String AUTH_POOL_SERVER_URL = "auth_pool_server_url";
    private static final String IXRAVIO_APP_ID = "ixravio_app_id";
    private static final String IXRAVIO_APP_VERSION = "ixravio_app_version";
    private static final String INTENT_URL = "intent_url";
    private static final String IS_SINGLE_SITE_APP = "is_single_site_app";
    private static final String HAS_ONBOARDING_ALERT_SHOWN = "has_onboarding_alert_shown_";
    private static final String QUICK_START_IMAGE_VIEW_WIDTH = "quick_start_image_view_width";
    private static final String SELECTED_SITE_MODEL = "selected_site_model";
    private static final String SELECTED_SITE_REALM_ID = "selected_site_realm_id";
    private static final String ZONE_PREFIX = "zone_prefix";
    private static final String REGION = "region";
    private static final String DISABLE_ACCOUNT_DELETION = "disable_account_deletion";
    private static final String VISITED_SITES = "visited_sites";
    private static final String BRANDED_PRIMARY_COLOR = "branded_primary_color";
    private static final String BRANDED_SECONDARY_COLOR = "branded_secondary_color";
    private static final String BRANDED_ACCENT_COLOR = "branded_accent_color";
    private static final String BRANDED_QUICK_START_COLOR = "branded_quick_start_color";
    private static final String IS_EAF_NAV_ENABLED = "is_eaf_nav_enabled";
    private static final String QS_BIOMETRIC_ENABLED = "qs_biometric_enabled";
    private static final String IS_NATIVE_NAV_ENABLED = "is_native_nav_enabled";
    private static final String IS_NEW_NAV_DISABLED = "is_new_nav_disabled";
    private static final String CONSUMER_NOTIFICATION_SERVICE_ENABLED = "consumer_notification_service_enabled";
    private static final String ALLOW_PUSH_NOTIFICATION = "allow_push_notification";
    private static final String FCM_TOKEN = "fcm_token";
    private static final String PUSH_REGISTRATION_HOST = "push_registration_host";
    private static final String NOTIFICATION_BADGE_COUNT = "notification_badge_count";
    private static final String SESSION_COOKIE = "session_cookie";
    private static final String IQH_CSRF_COOKIE = "iqh_csrf_cookie";
    private static final String MESSAGING_SESSION_COOKIE = "messaging_session_cookie";
    private static final String SUPPORT_ID = "support_id";
    private static final String PRIMARY_NAV_ITEMS = "primary_nav_items";
    private static final String PROFILE_NAV_ITEMS = "profile_nav_items";
    private static final String MOBILE_SITE_DEF_LOGO_URL = "mobile_site_def_logo_url";
    private static final String MOBILE_SITE_DEF_PRIMARY_NAV_ITEMS = "mobile_site_def_primary_nav_items";
    private static final String MOBILE_SITE_DEF_PROFILE_NAV_ITEMS = "mobile_site_def_profile_nav_items";
    private static final String MOBILE_SITE_DEF_QUICK_NAV_ITEMS = "mobile_site_def_quick_nav_items";
    private static final String MOBILE_SITE_DEF_TENANT_KEY = "mobile_site_def_tenant_key";
    private static final String SAMSUNG_HEALTH_PRE_PROMPT_OPT_OUT = "samsung_health_pre_prompt_opt_out";
    private static final String SENSITIVE_MESSAGING_DIALOG_FLAG = "sensitive_messaging_dialog_flag";

    /**
     * Every member is static, so the class is never instantiated.
     */
    private HLSharePreference(){}

    /**
     * Looked up by name on every call, so all accessors reach the same file; MODE_PRIVATE keeps
     * the file readable only by this app.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key, so the getter reads "" again.
     */
    private static void putString(String key, String value, Context context) {
        // apply returns before the disk write finishes, but the new value is visible to reads in
        // this process immediately.
        prefs(context).edit().putString(key, value).apply();
    }

    private static String getString(String key, Context context) {
        // A key that was never written, or was removed, reads as "" rather than null, so an empty
        // result cannot tell an unset key from a stored empty string.
        return prefs(context).getString(key, "");
    }

    private static void putBoolean(String key, boolean value, Context context) {
        // Booleans are written with putBoolean, so any getter for the same key must use getBoolean
        // or it will throw.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void putInt(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    // Site and app

    public static String getBaseWebUrl(Context context) {
        return getString(BASE_WEB_URL, context);
    }

    public static void setBaseWebUrl(String url, Context context) {
        putString(BASE_WEB_URL, url, context);
    }

    /**
     * Falls back to the build's mobile server, so storing a URL points the app at another server.
     */
    public static String getHLMobileServerUrl(Context context) {
        // Only a missing key falls back: storing "" makes this return "", while
        // setHLMobileServerUrl(null) removes the key and brings back the build's value. A new
        // BuildVar is created on each read.
        return prefs(context).getString(HL_MOBILE_SERVER_URL, new BuildVar().getHlMobileServerUrl());
    }

    public static void setHLMobileServerUrl(String url, Context context) {
        putString(HL_MOBILE_SERVER_URL, url, context);
    }

    /**
     * The mobile server that lists the sites while a prod-test site is selected.
     */
    public static String getProdTestMobileServerUrl(Context context) {
        // Returns the fixed default only while no URL is stored; a stored value replaces it until
        // it is set to null, which removes the key.
        return prefs(context).getString(PROD_TEST_MOBILE_SERVER_URL, "https://consumermobile.example");
    }

    public static void setProdTestMobileServerUrl(String url, Context context) {
        putString(PROD_TEST_MOBILE_SERVER_URL, url, context);
    }

    /**
     * The auth server that refreshes tokens for sites that are not prod-test.
     */
    public static String getAuthPoolServerUrl(Context context) {
        // As with the prod-test server, the fixed default applies only while the key is absent.
        return prefs(context).getString(AUTH_POOL_SERVER_URL, "https://auth-pool.example/");
    }

    public static void setAuthPoolServerUrl(String url, Context context) {
        putString(AUTH_POOL_SERVER_URL, url, context);
    }

    public static String getIxravioAppID(Context context) {
        return getString(IXRAVIO_APP_ID, context);
    }

    public static void setIxravioAppID(String appId, Context context) {
        putString(IXRAVIO_APP_ID, appId, context);
    }

    public static String getIxravioAppVersion(Context context) {
        return getString(IXRAVIO_APP_VERSION, context);
    }

    public static void setIxravioAppVersion(String version, Context context) {
        putString(IXRAVIO_APP_VERSION, version, context);
    }

    public static String getIntentUrl(Context context) {
        return getString(INTENT_URL, context);
    }

    public static boolean getIsSingleSiteApp(Context context) {
        return prefs(context).getBoolean(IS_SINGLE_SITE_APP, false);
    }

    /**
     * Kept per site base URL, so each site's onboarding alert is shown once.
     */
    public static boolean getHasOnboardingAlertShown(String baseUrl, Context context) {
        // Uses the key shape shown at the prefix constant; a null baseUrl is concatenated as the
        // text "null", so every null call shares a single flag.
        return prefs(context).getBoolean(HAS_ONBOARDING_ALERT_SHOWN + baseUrl, false);
    }

    /**
     * Writing false stores the key rather than removing it; the getter then reads false, the same
     * result as for a base URL never seen.
     */
    public static void setHasOnboardingAlertShown(String baseUrl, boolean shown, Context context) {
        putBoolean(HAS_ONBOARDING_ALERT_SHOWN + baseUrl, shown, context);
    }

    /**
     * Written with putInt, so any reader of this key must use getInt.
     */
    public static void setQuickStartImageViewWidth(int width, Context context) {
        putInt(QUICK_START_IMAGE_VIEW_WIDTH, width, context);
    }

    /**
     * The selected site as JSON, "" when no site has been chosen.
     */
    public static String getSelectedSiteModel(Context context) {
        return getString(SELECTED_SITE_MODEL, context);
    }

    /**
     * Stores the JSON text as given; nothing here parses or checks it, so a malformed string comes
     * back unchanged from the getter.
     */
    public static void setSelectedSiteModel(String siteJson, Context context) {
        putString(SELECTED_SITE_MODEL, siteJson, context);
    }

    public static String getSelectedSiteRealmID(Context context) {
        return getString(SELECTED_SITE_REALM_ID, context);
    }

    public static void setSelectedSiteRealmId(String realmId, Context context) {
        putString(SELECTED_SITE_REALM_ID, realmId, context);
    }

    public static void setZonePrefix(String zonePrefix, Context context) {
        putString(ZONE_PREFIX, zonePrefix, context);
    }

    public static void setRegion(String region, Context context) {
        putString(REGION, region, context);
    }

    public static boolean getDisableAccountDeletion(Context context) {
        return prefs(context).getBoolean(DISABLE_ACCOUNT_DELETION, false);
    }

    /**
     * Unlike most setters here, the Context comes first and the value second;
     * setSamsungHealthPrePromptOptOut uses the same order.
     */
    public static void setDisableAccountDeletion(Context context, boolean disableAccountDeletion) {
        putBoolean(DISABLE_ACCOUNT_DELETION, disableAccountDeletion, context);
    }

    /**
     * Null when no site has been visited yet.
     */
    public static Set<String> getVisitedSites(Context context) {
        // SharedPreferences owns the returned set and it must not be modified; a new set built
        // from it should be passed to setVisitedSites instead.
        return prefs(context).getStringSet(VISITED_SITES, null);
    }

    public static void setVisitedSites(Set<String> sites, Context context) {
        // Replaces the whole stored set; a null set removes the key, so getVisitedSites returns
        // null again.
        prefs(context).edit().putStringSet(VISITED_SITES, sites).apply();
    }

    // Branded colours, stored as "#RRGGBB"

    public static String getBrandedPrimaryColor(Context context) {
        // The stored text comes back as given; nothing here checks that it matches the #RRGGBB
        // form or that it is non-empty.
        return getString(BRANDED_PRIMARY_COLOR, context);
    }

    public static void setBrandedPrimaryColor(String color, Context context) {
        putString(BRANDED_PRIMARY_COLOR, color, context);
    }

    public static String getBrandedSecondaryColor(Context context) {
        return getString(BRANDED_SECONDARY_COLOR, context);
    }

    public static void setBrandedSecondaryColor(String color, Context context) {
        putString(BRANDED_SECONDARY_COLOR, color, context);
    }

    public static String getBrandedAccentColor(Context context) {
        return getString(BRANDED_ACCENT_COLOR, context);
    }

    public static void setBrandedAccentColor(String color, Context context) {
        putString(BRANDED_ACCENT_COLOR, color, context);
    }

    public static String getBrandedQuickStartColor(Context context) {
        return getString(BRANDED_QUICK_START_COLOR, context);
    }

    /**
     * The name spells Quickstart with a lower-case s, but it writes the same key that
     * getBrandedQuickStartColor reads.
     */
    public static void setBrandedQuickstartColor(String color, Context context) {
        putString(BRANDED_QUICK_START_COLOR, color, context);
    }

    // Feature flags of the selected site

    public static boolean getIsEAFNavEnabledBoolean(Context context) {
        // These feature flags each hold one value for the whole app, not one per site, so the last
        // value written stays in effect whichever site is selected until it is overwritten.
        return prefs(context).getBoolean(IS_EAF_NAV_ENABLED, false);
    }

    public static void setIsEAFNavEnabledBoolean(boolean enabled, Context context) {
        putBoolean(IS_EAF_NAV_ENABLED, enabled, context);
    }

    public static boolean getQSBiometricEnabledBoolean(Context context) {
        return prefs(context).getBoolean(QS_BIOMETRIC_ENABLED, false);
    }

    public static void setQSBiometricEnabledBoolean(boolean enabled, Context context) {
        putBoolean(QS_BIOMETRIC_ENABLED, enabled, context);
    }

    /**
     * Written with putBoolean under its own key; it does not affect the new-nav or EAF-nav flags.
     */
    public static void setIsNativeNavEnabledBoolean(boolean enabled, Context context) {
        putBoolean(IS_NATIVE_NAV_ENABLED, enabled, context);
    }

    public static boolean getIsNewNavDisabledBoolean(Context context) {
        return prefs(context).getBoolean(IS_NEW_NAV_DISABLED, false);
    }

    public static void setIsNewNavDisabledBoolean(boolean disabled, Context context) {
        putBoolean(IS_NEW_NAV_DISABLED, disabled, context);
    }

    public static boolean getConsumerNotificationServiceEnabledBoolean(Context context) {
        return prefs(context).getBoolean(CONSUMER_NOTIFICATION_SERVICE_ENABLED, false);
    }

    public static void setConsumerNotificationServiceEnabledBoolean(boolean enabled, Context context) {
        putBoolean(CONSUMER_NOTIFICATION_SERVICE_ENABLED, enabled, context);
    }

    // Notifications

    /**
     * Push is allowed until the user turns it off.
     */
    public static boolean getAllowPushNotificationBoolean(Context context) {
        return prefs(context).getBoolean(ALLOW_PUSH_NOTIFICATION, true);
    }

    public static void setAllowPushNotificationBoolean(boolean allow, Context context) {
        putBoolean(ALLOW_PUSH_NOTIFICATION, allow, context);
    }

    public static String getFCMToken(Context context) {
        return getString(FCM_TOKEN, context);
    }

    public static void setFCMToken(String token, Context context) {
        putString(FCM_TOKEN, token, context);
    }

    public static String getPushRegistrationHost(Context context) {
        return getString(PUSH_REGISTRATION_HOST, context);
    }

    public static void setPushRegistrationHost(String host, Context context) {
        putString(PUSH_REGISTRATION_HOST, host, context);
    }

    /**
     * Written with putInt, so any reader of this key must use getInt.
     */
    public static void setNotificationBadgeCount(int count, Context context) {
        putInt(NOTIFICATION_BADGE_COUNT, count, context);
    }

    // Portal session, stored as whole "name=value" cookies

    public static String getSessionCookie(Context context) {
        return getString(SESSION_COOKIE, context);
    }

    public static void setSessionCookie(String cookie, Context context) {
        putString(SESSION_COOKIE, cookie, context);
    }

    /**
     * Removing the key has the same effect as setSessionCookie(null): getSessionCookie returns ""
     * afterwards.
     */
    public static void clearSessionCookie(Context context) {
        prefs(context).edit().remove(SESSION_COOKIE).apply();
    }

    public static String getIqhCsrfCookie(Context context) {
        return getString(IQH_CSRF_COOKIE, context);
    }

    public static void setIqhCsrfCookie(String cookie, Context context) {
        // The whole cookie text is stored as one string, as with the session cookie; only the
        // session cookie and the support id have a separate clear method here.
        putString(IQH_CSRF_COOKIE, cookie, context);
    }

    public static String getMessagingSessionCookie(Context context) {
        return getString(MESSAGING_SESSION_COOKIE, context);
    }

    public static void setMessagingSessionCookie(String cookie, Context context) {
        putString(MESSAGING_SESSION_COOKIE, cookie, context);
    }

    public static String getSupportId(Context context) {
        return getString(SUPPORT_ID, context);
    }

    public static void setSupportId(String supportId, Context context) {
        putString(SUPPORT_ID, supportId, context);
    }

    /**
     * After removal getSupportId reads "", the same as before any id was stored.
     */
    public static void clearSupportId(Context context) {
        prefs(context).edit().remove(SUPPORT_ID).apply();
    }

    // Navigation, stored as JSON

    public static String getPrimaryNavItems(Context context) {
        return getString(PRIMARY_NAV_ITEMS, context);
    }

    public static void setPrimaryNavItems(String json, Context context) {
        // The JSON is stored and returned as text; parsing and its errors are left to the caller,
        // and an unset list reads as "", which is not valid JSON.
        putString(PRIMARY_NAV_ITEMS, json, context);
    }

    public static String getProfileNavItems(Context context) {
        return getString(PROFILE_NAV_ITEMS, context);
    }

    public static void setProfileNavItems(String json, Context context) {
        putString(PROFILE_NAV_ITEMS, json, context);
    }

    public static String getMobileSiteDefLogoUrl(Context context) {
        return getString(MOBILE_SITE_DEF_LOGO_URL, context);
    }

    public static void setMobileSiteDefLogoUrl(String url, Context context) {
        putString(MOBILE_SITE_DEF_LOGO_URL, url, context);
    }

    public static String getMobileSiteDefPrimaryNavItems(Context context) {
        // The mobile site definition values use their own keys, separate from the primary and
        // profile lists above, so writing one set of lists leaves the other unchanged.
        return getString(MOBILE_SITE_DEF_PRIMARY_NAV_ITEMS, context);
    }

    public static void setMobileSiteDefPrimaryNavItems(String json, Context context) {
        putString(MOBILE_SITE_DEF_PRIMARY_NAV_ITEMS, json, context);
    }

    public static String getMobileSiteDefProfileNavItems(Context context) {
        return getString(MOBILE_SITE_DEF_PROFILE_NAV_ITEMS, context);
    }

    public static void setMobileSiteDefProfileNavItems(String json, Context context) {
        putString(MOBILE_SITE_DEF_PROFILE_NAV_ITEMS, json, context);
    }

    public static String getMobileSiteDefQuickNavItems(Context context) {
        return getString(MOBILE_SITE_DEF_QUICK_NAV_ITEMS, context);
    }

    public static void setMobileSiteDefQuickNavItems(String json, Context context) {
        putString(MOBILE_SITE_DEF_QUICK_NAV_ITEMS, json, context);
    }

    public static String getMobileSiteDefTenantKey(Context context) {
        return getString(MOBILE_SITE_DEF_TENANT_KEY, context);
    }

    public static void setMobileSiteDefTenantKey(String tenantKey, Context context) {
        putString(MOBILE_SITE_DEF_TENANT_KEY, tenantKey, context);
    }

    // Prompts

    public static boolean getSamsungHealthPrePromptOptOut(Context context) {
        return prefs(context).getBoolean(SAMSUNG_HEALTH_PRE_PROMPT_OPT_OUT, false);
    }

    public static void setSamsungHealthPrePromptOptOut(Context context, boolean optOut) {
        putBoolean(SAMSUNG_HEALTH_PRE_PROMPT_OPT_OUT, optOut, context);
    }

    /**
     * True once the user ticked "do not ask again" on the sensitive message confirmation.
     */
    public static boolean getSensitiveMessagingDialogFlag(Context context) {
        return prefs(context).getBoolean(SENSITIVE_MESSAGING_DIALOG_FLAG, false);
    }

    public static void setSensitiveMessagingDialogFlag(boolean doNotAsk, Context context) {
        // Storing false returns the getter to the same result as when nothing was stored.
        putBoolean(SENSITIVE_MESSAGING_DIALOG_FLAG, doNotAsk, context);
    }
}
