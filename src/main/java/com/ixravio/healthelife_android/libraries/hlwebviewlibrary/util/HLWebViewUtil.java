/*
 * Static helpers for the WebView screens: building the bottom navigation bar from navigation data
 * stored in shared preferences, walking WebView history on back presses, showing and clearing the
 * error and quick-start loader fragments, and classifying URLs. setUpBottomNavigation filters
 * quick navigation entries to supported aliases. It falls back to primary nav items for patient
 * portals and returns a map from menu item id to the URI that item should load. onWebViewBack
 * relies on urlIsLoadable to skip history entries such as login callbacks and keep-alive pages.
 * Most methods cast the Context to Activity or FragmentActivity, so callers must pass an activity.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.AppType;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.error.ErrorView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.QuickStartLoaderFragment;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNavResponseKt;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNavItem;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefQuickNavigation;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient;
import com.ixravio.healthelife_android.util.HealtheLifeUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

@Instrumented
public class HLWebViewUtil {
    private static final String logTag = "HLWebViewUtil";

    /**
     * Looks only one level down, at the children of each top-level item. It keeps only the four
     * aliases that getNavItemTitle and getNavItemIconId handle. If two children share an alias,
     * the later one overwrites the earlier. Children with a null alias are skipped.
     */
    private static HashMap<String, MobileSiteDefNavItem> indexNavItemsByAlias(List<MobileSiteDefNavItem> navItems) {
        HashMap<String, MobileSiteDefNavItem> navItemsByAlias = new HashMap<>();
        for (MobileSiteDefNavItem navItem : navItems) {
            for (MobileSiteDefNavItem mobileSiteDefNavItem : navItem.getNavItems()) {
                String alias = mobileSiteDefNavItem.getAlias();
                if (alias == null) {
                    continue;
                }
                if (alias.equals("messaging_inbox")) {
                    navItemsByAlias.put("messaging_inbox", mobileSiteDefNavItem);
                } else if (alias.equals("health_record_medications")) {
                    navItemsByAlias.put("health_record_medications", mobileSiteDefNavItem);
                } else if (alias.equals("health_record_results")) {
                    navItemsByAlias.put("health_record_results", mobileSiteDefNavItem);
                } else if (alias.equals("scheduling_appointments")) {
                    navItemsByAlias.put("scheduling_appointments", mobileSiteDefNavItem);
                }
            }
        }
        return navItemsByAlias;
    }

    /**
     * Any alias other than the first three falls through to the results icon, so only the four
     * aliases kept by indexNavItemsByAlias get a matching icon. Medications share the general
     * health record icon.
     */
    @DrawableRes
    private static int getNavItemIconId(String alias) {
        if (alias.equals("messaging_inbox")) {
            return R.drawable.email;
        }
        if (alias.equals("scheduling_appointments")) {
            return R.drawable.btm_nav_scheduling;
        }
        if (alias.equals("health_record_medications")) {
            return R.drawable.btm_nav_health_record;
        }
        return R.drawable.btm_nav_results;
    }

    /**
     * With an applink present, the task moves to the back and a local backButtonPressedOnAppLink broadcast is
     * sent. Otherwise the home screen is launched as a new task.
     */
    public static void backToHomeScreen(boolean isConsumerSdkApplinkPresent, Context context) {
        // The applink branch casts context to Activity for moveTaskToBack. The broadcast reaches
        // only receivers registered with LocalBroadcastManager in this process.
        if (isConsumerSdkApplinkPresent) {
            ((Activity) context).moveTaskToBack(true);
            Intent intent = new Intent();
            intent.setAction("backButtonPressedOnAppLink");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return;
        }
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // A new task is required when context is not an Activity.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(homeIntent);
    }

    /**
     * Returns localized titles for the same four aliases. Any other alias gets the Results title,
     * matching the fallback in getNavItemIconId.
     */
    private static String getNavItemTitle(String alias, Context context) {
        if (alias.equals("messaging_inbox")) {
            return context.getString(R.string.MESSAGING);
        }
        if (alias.equals("scheduling_appointments")) {
            return context.getString(R.string.APPOINTMENTS);
        }
        if (alias.equals("health_record_medications")) {
            return context.getString(R.string.MEDICATIONS);
        }
        return context.getString(R.string.RESULTS);
    }

    /**
     * Keeps an entry when its alias contains any supported alias as a substring. For example,
     * health_record_results passes via health_record, and any wellness_trackers_ variant passes
     * via wellness_trackers. The break adds each entry at most once. A null list yields an empty
     * list.
     */
    private static ArrayList<MobileSiteDefQuickNavigation> filterSupportedQuickNavs(ArrayList<MobileSiteDefQuickNavigation> quickNavs) {
        ArrayList<MobileSiteDefQuickNavigation> supportedQuickNavs = new ArrayList<>();
        if (quickNavs == null) {
            return supportedQuickNavs;
        }
        ArrayList<String> supportedAliases = new ArrayList<>();
        supportedAliases.add("messaging");
        supportedAliases.add("scheduling");
        supportedAliases.add("health_record");
        supportedAliases.add("wellness_events");
        supportedAliases.add("wellness_campaigns");
        supportedAliases.add("wellness_incentives");
        supportedAliases.add("wellness_education");
        supportedAliases.add("wellness_trackers");
        supportedAliases.add("wellness_trackers_glucose");
        supportedAliases.add("wellness_trackers_blood_pressure");
        supportedAliases.add("wellness_trackers_physical_activity");
        supportedAliases.add("wellness_trackers_steps");
        supportedAliases.add("wellness_trackers_weight");
        for (MobileSiteDefQuickNavigation mobileSiteDefQuickNavigation : quickNavs) {
            for (String supportedAlias : supportedAliases) {
                if (mobileSiteDefQuickNavigation.getAlias().contains(supportedAlias)) {
                    supportedQuickNavs.add(mobileSiteDefQuickNavigation);
                    break;
                }
            }
        }
        return supportedQuickNavs;
    }

    /**
     * Passes the four strings to ErrorView under fixed argument keys and makes the error frame
     * visible. It adds the fragment with commitAllowingStateLoss so it can still be shown after
     * the activity has saved its state. Each call adds another fragment to the frame.
     */
    public static void displayErrorView(Context context, String title, String message, String buttonText, String errorDescription) {
        ErrorView errorView = new ErrorView();
        Bundle bundle = new Bundle();
        bundle.putString("ERROR_TITLE_KEY", title);
        bundle.putString("ERROR_TEXT_KEY", message);
        bundle.putString("ERROR_BUTTON_END_KEY", buttonText);
        bundle.putString("ERROR_DESCRIPTION", errorDescription);
        errorView.setArguments(bundle);
        ((Activity) context).findViewById(R.id.error_view_frame_layout).setVisibility(View.VISIBLE);
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(R.id.error_view_frame_layout, errorView, "ERROR_FRAGMENT_TAG").commitAllowingStateLoss();
    }

    /**
     * The two checks cannot both be true, because isMobileSiteDefApp requires the flag that
     * isContextEafApp tests to be false.
     */
    public static boolean doesAppUseNativeNavigation(Context context) {
        return isContextEafApp(context) || isMobileSiteDefApp(context);
    }

    /**
     * Adds at most two items, from the first two entries in list order, under fixed ids. Each
     * item's URI is recorded under the same id so the selection listener can look it up. Titles
     * come from the server data, and icons come from getDrawableId by substring match.
     */
    private static HashMap<Integer, String> addQuickNavMenuItems(Menu menu, ArrayList<MobileSiteDefQuickNavigation> quickNavs) {
        HashMap<Integer, String> menuItemUris = new HashMap<>();
        if (quickNavs.size() > 0) {
            MobileSiteDefQuickNavigation mobileSiteDefQuickNavigation = quickNavs.get(0);
            menu.add(0, R.id.first_custom_quick_nav_item_id, 0, mobileSiteDefQuickNavigation.getTitle()).setIcon(getDrawableId(mobileSiteDefQuickNavigation.getAlias()));
            menuItemUris.put(R.id.first_custom_quick_nav_item_id, mobileSiteDefQuickNavigation.getUri());
        }
        if (quickNavs.size() > 1) {
            MobileSiteDefQuickNavigation mobileSiteDefQuickNavigation2 = quickNavs.get(1);
            menu.add(0, R.id.second_custom_quick_nav_item_id, 0, mobileSiteDefQuickNavigation2.getTitle()).setIcon(getDrawableId(mobileSiteDefQuickNavigation2.getAlias()));
            menuItemUris.put(R.id.second_custom_quick_nav_item_id, mobileSiteDefQuickNavigation2.getUri());
        }
        return menuItemUris;
    }

    /**
     * Uses the same two-slot layout as addQuickNavMenuItems, but with local titles and icons and
     * the priority order from collectOrderedNavItems. Example: if only results and appointments
     * exist, results takes the first slot and appointments the second.
     */
    private static HashMap<Integer, String> addNavItemMenuItems(Menu menu, Context context, List<MobileSiteDefNavItem> nativeNavItems) {
        HashMap<Integer, String> menuItemUris = new HashMap<>();
        HashMap<String, MobileSiteDefNavItem> indexNavItemsByAlias = indexNavItemsByAlias(nativeNavItems);

        ArrayList<MobileSiteDefNavItem> supportedOrderedNavItems = collectOrderedNavItems(indexNavItemsByAlias);

        if (supportedOrderedNavItems.size() > 0) {
            MobileSiteDefNavItem firstNavItem = supportedOrderedNavItems.get(0);
            menu.add(0, R.id.first_custom_quick_nav_item_id, 0, getNavItemTitle(firstNavItem.getAlias(), context)).setIcon(getNavItemIconId(firstNavItem.getAlias()));
            menuItemUris.put(R.id.first_custom_quick_nav_item_id, firstNavItem.getUri());
        }
        if (supportedOrderedNavItems.size() > 1) {
            MobileSiteDefNavItem secondNavItem = supportedOrderedNavItems.get(1);
            menu.add(0, R.id.second_custom_quick_nav_item_id, 0, getNavItemTitle(secondNavItem.getAlias(), context)).setIcon(getNavItemIconId(secondNavItem.getAlias()));
            menuItemUris.put(R.id.second_custom_quick_nav_item_id, secondNavItem.getUri());
        }
        return menuItemUris;
    }

    /**
     * The fixed order is messaging, medications, results, appointments. Because HashMap iteration
     * order is never used, the slot order stays stable whatever the map's internal order.
     */
    private static ArrayList<MobileSiteDefNavItem> collectOrderedNavItems(HashMap<String, MobileSiteDefNavItem> navItemsByAlias) {
        ArrayList<MobileSiteDefNavItem> orderedNavItems = new ArrayList<>();
        Set<String> keySet = navItemsByAlias.keySet();
        if (keySet.contains("messaging_inbox")) {
            orderedNavItems.add(navItemsByAlias.get("messaging_inbox"));
        }
        if (keySet.contains("health_record_medications")) {
            orderedNavItems.add(navItemsByAlias.get("health_record_medications"));
        }
        if (keySet.contains("health_record_results")) {
            orderedNavItems.add(navItemsByAlias.get("health_record_results"));
        }
        if (keySet.contains("scheduling_appointments")) {
            orderedNavItems.add(navItemsByAlias.get("scheduling_appointments"));
        }
        return orderedNavItems;
    }

    /**
     * Checks run in order and stop at the first substring match, so broader keys must come after
     * narrower ones. wellness_trackers is tested after the specific tracker aliases; otherwise
     * wellness_trackers_weight would get the generic tracker icon. An alias containing messaging
     * always wins over later keys. Anything unmatched gets the default icon.
     */
    @DrawableRes
    public static int getDrawableId(String alias) {
        if (alias.contains("messaging")) {
            return R.drawable.email;
        }
        if (alias.contains("scheduling")) {
            return R.drawable.btm_nav_scheduling;
        }
        if (alias.contains("health_record")) {
            return R.drawable.btm_nav_health_record;
        }
        if (alias.contains("wellness_events")) {
            return R.drawable.btm_nav_events;
        }
        if (alias.contains("wellness_campaigns")) {
            return R.drawable.btm_nav_incentives;
        }
        if (alias.contains("wellness_incentives")) {
            return R.drawable.btm_nav_incentives;
        }
        if (alias.contains("wellness_education")) {
            return R.drawable.btm_nav_education;
        }
        if (alias.contains("wellness_trackers_glucose")) {
            return R.drawable.btm_nav_glucose;
        }
        if (alias.contains("wellness_trackers_blood_pressure")) {
            return R.drawable.btm_nav_blood_pressure;
        }
        if (alias.contains("wellness_trackers_physical_activity")) {
            return R.drawable.btm_nav_physical_activity;
        }
        if (alias.contains("wellness_trackers_steps")) {
            return R.drawable.btm_nav_steps;
        }
        if (alias.contains("wellness_trackers_weight")) {
            return R.drawable.btm_nav_weight;
        }
        if (alias.contains("wellness_trackers")) {
            return R.drawable.btm_nav_blood_pressure;
        }
        return R.drawable.btm_nav_default_icon;
    }

    /**
     * Parses the JSON array stored in shared preferences. Null or empty text yields a new empty
     * list. Parsing errors are not caught here, so a Gson exception reaches the caller.
     */
    public static ArrayList<MobileSiteDefNavItem> getMobileSiteDefPrimaryNavItems(Context context) {
        String mobileSiteDefPrimaryNavItems = HLSharePreference.getMobileSiteDefPrimaryNavItems(context);
        if (TextUtils.isEmpty(mobileSiteDefPrimaryNavItems)) {
            return new ArrayList<>();
        }
        Gson gson = EAFNavResponseKt.getGson();
        return !(gson instanceof Gson) ? gson.fromJson(mobileSiteDefPrimaryNavItems, new TypeToken<ArrayList<MobileSiteDefNavItem>>() {}.getType()) : GsonInstrumentation.fromJson(gson, mobileSiteDefPrimaryNavItems, new TypeToken<ArrayList<MobileSiteDefNavItem>>() {}.getType());
    }

    /**
     * Same parsing as getMobileSiteDefPrimaryNavItems, applied to the stored profile navigation
     * JSON.
     */
    public static ArrayList<MobileSiteDefNavItem> getMobileSiteDefProfileNavItems(Context context) {
        String mobileSiteDefProfileNavItems = HLSharePreference.getMobileSiteDefProfileNavItems(context);
        if (TextUtils.isEmpty(mobileSiteDefProfileNavItems)) {
            return new ArrayList<>();
        }
        Gson gson = EAFNavResponseKt.getGson();
        return !(gson instanceof Gson) ? gson.fromJson(mobileSiteDefProfileNavItems, new TypeToken<ArrayList<MobileSiteDefNavItem>>() {}.getType()) : GsonInstrumentation.fromJson(gson, mobileSiteDefProfileNavItems, new TypeToken<ArrayList<MobileSiteDefNavItem>>() {}.getType());
    }

    /**
     * Same parsing again, but the elements are MobileSiteDefQuickNavigation, which
     * setUpBottomNavigation passes through filterSupportedQuickNavs.
     */
    public static ArrayList<MobileSiteDefQuickNavigation> getMobileSiteDefQuickNavItems(Context context) {
        String mobileSiteDefQuickNavItems = HLSharePreference.getMobileSiteDefQuickNavItems(context);
        if (TextUtils.isEmpty(mobileSiteDefQuickNavItems)) {
            return new ArrayList<>();
        }
        Gson gson = EAFNavResponseKt.getGson();
        return !(gson instanceof Gson) ? gson.fromJson(mobileSiteDefQuickNavItems, new TypeToken<ArrayList<MobileSiteDefQuickNavigation>>() {}.getType()) : GsonInstrumentation.fromJson(gson, mobileSiteDefQuickNavItems, new TypeToken<ArrayList<MobileSiteDefQuickNavigation>>() {}.getType());
    }

    /**
     * Logs the message and returns null instead of throwing for a malformed URL, so callers must
     * check for null, as onWebViewBack does.
     */
    public static URL getURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            Log.e(logTag, e.getMessage());
            return null;
        }
    }

    /**
     * A missing package makes getPackageInfo throw NameNotFoundException, which becomes false.
     * Flags 0 ask for no extra package details.
     */
    public static boolean isAppInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Depends only on the new-nav-disabled preference, whatever the EAF nav preference holds.
     */
    public static boolean isContextEafApp(Context context) {
        return HLSharePreference.getIsNewNavDisabledBoolean(context);
    }

    /**
     * Requires the EAF nav preference on and the new-nav-disabled preference off, so it is never
     * true together with isContextEafApp.
     */
    public static boolean isMobileSiteDefApp(Context context) {
        return HLSharePreference.getIsEAFNavEnabledBoolean(context) && !HLSharePreference.getIsNewNavDisabledBoolean(context);
    }

    /**
     * Steps back through history and jumps to the first entry urlIsLoadable accepts. If none is
     * found, it falls back as follows: for a secondary view, it finishes the activity; with a Ixravio IdP
     * app or a cloud session cookie, it goes home; otherwise it starts quick start.
     */
    public static void onWebViewBack(WebView webView, boolean isSecondaryView, Context context, boolean isConsumerSdkApplinkPresent) {
        WebBackForwardList copyBackForwardList = webView.copyBackForwardList();
        boolean hasNavigated = false;
        // backCounter starts one step back and decreases until the WebView reports no such step or
        // a loadable entry is reached. Example: at current index 3, with index 2 a login callback
        // and index 1 a normal page, index 2 is rejected and goBackOrForward(-2) lands on index 1.
        for (int backCounter = -1; webView.canGoBackOrForward(backCounter) && !hasNavigated; backCounter--) {
            String url = copyBackForwardList.getItemAtIndex(copyBackForwardList.getCurrentIndex() + backCounter).getUrl();
            // Secondary views pass true as allowOauth, so oauth pages count as loadable there but
            // not in the main view.
            if (urlIsLoadable(url, isSecondaryView)) {
                URL hlWebViewUrlObject = getURL(url);
                // On a master site, history entries on the base host end the back navigation
                if (!isSecondaryView && HLBaseWebViewActivity.isMasterSite && hlWebViewUrlObject != null && HLSharePreference.getBaseWebUrl(context).contains(hlWebViewUrlObject.getHost())) {
                    // Breaking leaves hasNavigated false, so the fallback below runs instead of
                    // returning to a base-host page.
                    break;
                }
                webView.goBackOrForward(backCounter);
                hasNavigated = true;
            }
        }
        if (!hasNavigated) {
            if (isSecondaryView) {
                ((Activity) context).finish();
            } else if (HealtheLifeUtil.isIxravioIdpApp(context) || HLBaseWebViewClient.isCloudSessionCookiePresent) {
                backToHomeScreen(isConsumerSdkApplinkPresent, context);
            } else {
                // Finishing after starting quick start replaces this screen, so back from quick
                // start does not return here.
                HealtheLifeUtil.startQuickStartActivity(context);
                ((Activity) context).finish();
            }
        }
    }

    /**
     * Uses commit rather than commitAllowingStateLoss, so it must run before the activity saves
     * its state. The frame is hidden only when a fragment was found in it.
     */
    public static void resetErrorView(Context context) {
        FragmentActivity fragmentActivity = (FragmentActivity) context;
        if (fragmentActivity.getSupportFragmentManager().findFragmentById(R.id.error_view_frame_layout) != null) {
            FragmentTransaction beginTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
            beginTransaction.remove(fragmentActivity.getSupportFragmentManager().findFragmentById(R.id.error_view_frame_layout)).commit();
            ((Activity) context).findViewById(R.id.error_view_frame_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Unlike resetErrorView, this commits allowing state loss, so it can run after
     * onSaveInstanceState. It does nothing when the frame holds no fragment.
     */
    public static void resetQuickStartLoaderView(Context context) {
        FragmentActivity fragmentActivity = (FragmentActivity) context;
        if (fragmentActivity.getSupportFragmentManager().findFragmentById(R.id.quickstart_loader_frame_layout) != null) {
            FragmentTransaction beginTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
            beginTransaction.remove(fragmentActivity.getSupportFragmentManager().findFragmentById(R.id.quickstart_loader_frame_layout)).commitAllowingStateLoss();
            ((Activity) context).findViewById(R.id.quickstart_loader_frame_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the menu from scratch: Home first, up to two custom items, then Menu last.
     * Supported quick navs take priority. Primary nav items are used only when no quick nav is
     * supported and the base URL is a patient portal. Otherwise the bar shows just Home and Menu,
     * and the returned map is empty.
     */
    public static HashMap<Integer, String> setUpBottomNavigation(BottomNavigationView bottomNavigationView, ArrayList<MobileSiteDefQuickNavigation> quickNavs, Context context) {
        Menu menu = bottomNavigationView.getMenu();
        menu.clear();
        menu.add(0, R.id.btm_navigation_home, 0, context.getString(R.string.btm_nav_home)).setIcon(R.drawable.btm_nav_home);

        HashMap<Integer, String> menuItemUris = new HashMap<>();
        ArrayList<MobileSiteDefQuickNavigation> supportedQuickNavs = filterSupportedQuickNavs(quickNavs);
        if (supportedQuickNavs.isEmpty()) {
            if (AppType.isPatientPortal(HLSharePreference.getBaseWebUrl(context))) {
                menuItemUris = addNavItemMenuItems(menu, context, getMobileSiteDefPrimaryNavItems(context));
            }
        } else {
            menuItemUris = addQuickNavMenuItems(menu, supportedQuickNavs);
        }
        menu.add(0, R.id.btm_navigation_menu, 0, context.getString(R.string.btm_nav_menu)).setIcon(R.drawable.btm_nav_menu);
        // The cast requires context to implement OnNavigationItemSelectedListener. That listener
        // uses the returned map to find the URI for the two custom item ids.
        bottomNavigationView.setOnNavigationItemSelectedListener((BottomNavigationView.OnNavigationItemSelectedListener) context);
        bottomNavigationView.setVisibility(View.VISIBLE);
        return menuItemUris;
    }

    /**
     * True only when the static success flag on HLBaseWebViewActivity is set, the path exactly
     * equals one of the two tracker paths (no trailing slash), and the opt-out preference is off.
     */
    public static boolean shouldShowPrePrompt(Context context, String path) {
        boolean samsungHealthPrePromptOptOut = HLSharePreference.getSamsungHealthPrePromptOptOut(context);
        return HLBaseWebViewActivity.isValdicCallSuccess && ("/pages/health_trackers".equals(path) || "/pages/wellness/health_trackers".equals(path)) && !samsungHealthPrePromptOptOut;
    }

    /**
     * Uses replace, so repeated calls leave one loader fragment in the frame.
     * resetQuickStartLoaderView removes it and hides the frame again.
     */
    public static void startQuickStartLoadingView(Context activity, String statusText) {
        QuickStartLoaderFragment quickStartLoaderFragment = QuickStartLoaderFragment.newInstance(statusText);
        ((Activity) activity).findViewById(R.id.quickstart_loader_frame_layout).setVisibility(View.VISIBLE);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().replace(R.id.quickstart_loader_frame_layout, quickStartLoaderFragment, "QUICK_START_LOADER_FRAGMENT_TAG").commitAllowingStateLoss();
    }

    /**
     * Treats oauth paths as not loadable, the same as the main view in onWebViewBack.
     */
    public static boolean urlIsLoadable(String url) {
        return urlIsLoadable(url, false);
    }

    /**
     * Rejects opaque URIs, about:blank, and paths with auth, session or utility fragments.
     * Matching is by substring, so "/saml" also rejects "/samlx". oauth paths are allowed only
     * when allowOauth is set.
     */
    public static boolean urlIsLoadable(String url, boolean allowOauth) {
        Uri uri = Uri.parse(url);
        // getPath can be null, for example for opaque URIs, so it becomes an empty string before
        // the substring checks. isHierarchical still rejects those URIs.
        String path = uri.getPath();
        if (path == null) {
            path = "";
        }
        return uri.isHierarchical() && !path.contains("login_callback") && !path.contains("select-org") && !path.contains("/saml") && (allowOauth || !path.contains("oauth")) && !path.contains("keep-alive") && !path.contains("notificare") && !path.contains("context_eaf") && !path.contains("session_tokens") && !path.contains("pagelet") && !path.contains("favicon") && !url.equalsIgnoreCase("about:blank");
    }
}
