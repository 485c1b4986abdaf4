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
     * Builds a map of nested items from the top-level items. Only the four aliases recognised here
     * are kept; items with a null alias are skipped. When an alias repeats, the last item wins.
     */
    private static HashMap<String, MobileSiteDefNavItem> indexNavItemsByAlias(List<MobileSiteDefNavItem> list) {
        HashMap<String, MobileSiteDefNavItem> hashMap = new HashMap<>();
        for (MobileSiteDefNavItem navItems : list) {
            // Only children are indexed, never the top-level items themselves. getNavItems must
            // not return null.
            for (MobileSiteDefNavItem mobileSiteDefNavItem : navItems.getNavItems()) {
                String alias = mobileSiteDefNavItem.getAlias();
                if (alias == null) {
                    continue;
                }
                if (alias.equals("messaging_inbox")) {
                    hashMap.put("messaging_inbox", mobileSiteDefNavItem);
                } else if (alias.equals("health_record_medications")) {
                    hashMap.put("health_record_medications", mobileSiteDefNavItem);
                } else if (alias.equals("health_record_results")) {
                    hashMap.put("health_record_results", mobileSiteDefNavItem);
                } else if (alias.equals("scheduling_appointments")) {
                    hashMap.put("scheduling_appointments", mobileSiteDefNavItem);
                }
            }
        }
        return hashMap;
    }

    @DrawableRes
    private static int getNavItemIconId(String str) {
        if (str.equals("messaging_inbox")) {
            return R.drawable.email;
        }
        if (str.equals("scheduling_appointments")) {
            return R.drawable.btm_nav_scheduling;
        }
        if (str.equals("health_record_medications")) {
            return R.drawable.btm_nav_health_record;
        }
        return R.drawable.btm_nav_results;
    }

    /**
     * With z set, the task moves to the back and a local backButtonPressedOnAppLink broadcast is
     * sent. Otherwise the home screen is launched as a new task.
     */
    public static void backToHomeScreen(boolean z, Context context) {
        if (z) {
            ((Activity) context).moveTaskToBack(true);
            Intent intent = new Intent();
            intent.setAction("backButtonPressedOnAppLink");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return;
        }
        Intent intent2 = new Intent("android.intent.action.MAIN");
        intent2.addCategory("android.intent.category.HOME");
        // A new task is required when context is not an Activity.
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent2);
    }

    /**
     * Any alias other than the three checked here gets the RESULTS title.
     */
    private static String getNavItemTitle(String str, Context context) {
        if (str.equals("messaging_inbox")) {
            return context.getString(R.string.MESSAGING);
        }
        if (str.equals("scheduling_appointments")) {
            return context.getString(R.string.APPOINTMENTS);
        }
        if (str.equals("health_record_medications")) {
            return context.getString(R.string.MEDICATIONS);
        }
        return context.getString(R.string.RESULTS);
    }

    /**
     * Keeps a quick nav if its alias contains any supported token as a substring. For example,
     * "wellness_trackers_steps_weekly" matches "wellness_trackers". A null input gives an empty
     * list, but a null alias throws.
     */
    private static ArrayList<MobileSiteDefQuickNavigation> filterSupportedQuickNavs(ArrayList<MobileSiteDefQuickNavigation> arrayList) {
        ArrayList<MobileSiteDefQuickNavigation> arrayList2 = new ArrayList<>();
        if (arrayList == null) {
            return arrayList2;
        }
        ArrayList<String> arrayList3 = new ArrayList<>();
        arrayList3.add("messaging");
        arrayList3.add("scheduling");
        arrayList3.add("health_record");
        arrayList3.add("wellness_events");
        arrayList3.add("wellness_campaigns");
        arrayList3.add("wellness_incentives");
        arrayList3.add("wellness_education");
        arrayList3.add("wellness_trackers");
        arrayList3.add("wellness_trackers_glucose");
        arrayList3.add("wellness_trackers_blood_pressure");
        arrayList3.add("wellness_trackers_physical_activity");
        arrayList3.add("wellness_trackers_steps");
        arrayList3.add("wellness_trackers_weight");
        for (MobileSiteDefQuickNavigation mobileSiteDefQuickNavigation : arrayList) {
            for (String supportedAlias : arrayList3) {
                if (mobileSiteDefQuickNavigation.getAlias().contains(supportedAlias)) {
                    arrayList2.add(mobileSiteDefQuickNavigation);
                    // The break stops an item matching several tokens from being added more than
                    // once.
                    break;
                }
            }
        }
        return arrayList2;
    }

    /**
     * The context must be a FragmentActivity that has error_view_frame_layout. The frame is made
     * visible before the fragment is added. commitAllowingStateLoss lets this run after
     * onSaveInstanceState.
     */
    public static void displayErrorView(Context context, String str, String str2, String str3, String str4) {
        ErrorView errorView = new ErrorView();
        Bundle bundle = new Bundle();
        bundle.putString("ERROR_TITLE_KEY", str);
        bundle.putString("ERROR_TEXT_KEY", str2);
        bundle.putString("ERROR_BUTTON_END_KEY", str3);
        bundle.putString("ERROR_DESCRIPTION", str4);
        errorView.setArguments(bundle);
        ((Activity) context).findViewById(R.id.error_view_frame_layout).setVisibility(View.VISIBLE);
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(R.id.error_view_frame_layout, errorView, "ERROR_FRAGMENT_TAG").commitAllowingStateLoss();
    }

    /**
     * An app uses native navigation when either the EAF flag or the MobileSiteDef flag is true.
     */
    public static boolean doesAppUseNativeNavigation(Context context) {
        return isContextEafApp(context) || isMobileSiteDefApp(context);
    }

    /**
     * Only the first two entries are used. They fill the two custom slots between Home and Menu.
     * The result maps each menu id to its entry's URI.
     */
    private static HashMap<Integer, String> addQuickNavMenuItems(Menu menu, ArrayList<MobileSiteDefQuickNavigation> arrayList) {
        HashMap<Integer, String> hashMap = new HashMap<>();
        if (arrayList.size() > 0) {
            MobileSiteDefQuickNavigation mobileSiteDefQuickNavigation = arrayList.get(0);
            menu.add(0, R.id.first_custom_quick_nav_item_id, 0, mobileSiteDefQuickNavigation.getTitle()).setIcon(getDrawableId(mobileSiteDefQuickNavigation.getAlias()));
            hashMap.put(Integer.valueOf(R.id.first_custom_quick_nav_item_id), mobileSiteDefQuickNavigation.getUri());
        }
        if (arrayList.size() > 1) {
            MobileSiteDefQuickNavigation mobileSiteDefQuickNavigation2 = arrayList.get(1);
            menu.add(0, R.id.second_custom_quick_nav_item_id, 0, mobileSiteDefQuickNavigation2.getTitle()).setIcon(getDrawableId(mobileSiteDefQuickNavigation2.getAlias()));
            hashMap.put(Integer.valueOf(R.id.second_custom_quick_nav_item_id), mobileSiteDefQuickNavigation2.getUri());
        }
        return hashMap;
    }

    /**
     * Uses at most two items, taken in the fixed order from collectOrderedNavItems. Titles and
     * icons come from local resources, not from the item.
     */
    private static HashMap<Integer, String> addNavItemMenuItems(Menu menu, Context context, List<MobileSiteDefNavItem> nativeNavItems) {
        ArrayList<MobileSiteDefNavItem> supportedOrderedNavItems;
        HashMap<Integer, String> hashMap = new HashMap<>();
        HashMap<String, MobileSiteDefNavItem> indexNavItemsByAlias = indexNavItemsByAlias(nativeNavItems);

        supportedOrderedNavItems = collectOrderedNavItems(indexNavItemsByAlias);

        if (supportedOrderedNavItems.size() > 0) {
            MobileSiteDefNavItem fromNavItemAlias = supportedOrderedNavItems.get(0);
            menu.add(0, R.id.first_custom_quick_nav_item_id, 0, getNavItemTitle(fromNavItemAlias.getAlias(), context)).setIcon(getNavItemIconId(fromNavItemAlias.getAlias()));
            hashMap.put(Integer.valueOf(R.id.first_custom_quick_nav_item_id), fromNavItemAlias.getUri());
        }
        if (supportedOrderedNavItems.size() > 1) {
            MobileSiteDefNavItem toNavItemAlias = supportedOrderedNavItems.get(1);
            menu.add(0, R.id.second_custom_quick_nav_item_id, 0, getNavItemTitle(toNavItemAlias.getAlias(), context)).setIcon(getNavItemIconId(toNavItemAlias.getAlias()));
            hashMap.put(Integer.valueOf(R.id.second_custom_quick_nav_item_id), toNavItemAlias.getUri());
        }
        return hashMap;
    }

    /**
     * The fixed priority is messaging, then medications, then results, then appointments. HashMap
     * iteration order is not used for this.
     */
    private static ArrayList<MobileSiteDefNavItem> collectOrderedNavItems(HashMap<String, MobileSiteDefNavItem> hashMap) {
        ArrayList<MobileSiteDefNavItem> arrayList = new ArrayList<>();
        Set<String> keySet = hashMap.keySet();
        if (keySet.contains("messaging_inbox")) {
            arrayList.add(hashMap.get("messaging_inbox"));
        }
        if (keySet.contains("health_record_medications")) {
            arrayList.add(hashMap.get("health_record_medications"));
        }
        if (keySet.contains("health_record_results")) {
            arrayList.add(hashMap.get("health_record_results"));
        }
        if (keySet.contains("scheduling_appointments")) {
            arrayList.add(hashMap.get("scheduling_appointments"));
        }
        return arrayList;
    }

    @DrawableRes
    public static int getDrawableId(String str) {
        if (str.contains("messaging")) {
            return R.drawable.email;
        }
        if (str.contains("scheduling")) {
            return R.drawable.btm_nav_scheduling;
        }
        if (str.contains("health_record")) {
            return R.drawable.btm_nav_health_record;
        }
        if (str.contains("wellness_events")) {
            return R.drawable.btm_nav_events;
        }
        if (str.contains("wellness_campaigns")) {
            return R.drawable.btm_nav_incentives;
        }
        if (str.contains("wellness_incentives")) {
            return R.drawable.btm_nav_incentives;
        }
        if (str.contains("wellness_education")) {
            return R.drawable.btm_nav_education;
        }
        if (str.contains("wellness_trackers_glucose")) {
            return R.drawable.btm_nav_glucose;
        }
        if (str.contains("wellness_trackers_blood_pressure")) {
            return R.drawable.btm_nav_blood_pressure;
        }
        if (str.contains("wellness_trackers_physical_activity")) {
            return R.drawable.btm_nav_physical_activity;
        }
        if (str.contains("wellness_trackers_steps")) {
            return R.drawable.btm_nav_steps;
        }
        if (str.contains("wellness_trackers_weight")) {
            return R.drawable.btm_nav_weight;
        }
        if (str.contains("wellness_trackers")) {
            return R.drawable.btm_nav_blood_pressure;
        }
        return R.drawable.btm_nav_default_icon;
    }

    /**
     * An empty or missing preference gives an empty list. Malformed JSON makes Gson throw. A JSON
     * "null" can give null.
     */
    public static ArrayList<MobileSiteDefNavItem> getMobileSiteDefPrimaryNavItems(Context context) {
        String mobileSiteDefPrimaryNavItems = HLSharePreference.getMobileSiteDefPrimaryNavItems(context);
        if (TextUtils.isEmpty(mobileSiteDefPrimaryNavItems)) {
            return new ArrayList<>();
        }
        Gson gson = EAFNavResponseKt.getGson();
        // This branches so that New Relic instrumentation wraps parsing whenever the instance is a
        // Gson.
        return (ArrayList) (!(gson instanceof Gson) ? gson.fromJson(mobileSiteDefPrimaryNavItems, new TypeToken<ArrayList<MobileSiteDefNavItem>>() {}.getType()) : GsonInstrumentation.fromJson(gson, mobileSiteDefPrimaryNavItems, new TypeToken<ArrayList<MobileSiteDefNavItem>>() {}.getType()));
    }

    public static ArrayList<MobileSiteDefNavItem> getMobileSiteDefProfileNavItems(Context context) {
        String mobileSiteDefProfileNavItems = HLSharePreference.getMobileSiteDefProfileNavItems(context);
        if (TextUtils.isEmpty(mobileSiteDefProfileNavItems)) {
            return new ArrayList<>();
        }
        Gson gson = EAFNavResponseKt.getGson();
        return (ArrayList) (!(gson instanceof Gson) ? gson.fromJson(mobileSiteDefProfileNavItems, new TypeToken<ArrayList<MobileSiteDefNavItem>>() {}.getType()) : GsonInstrumentation.fromJson(gson, mobileSiteDefProfileNavItems, new TypeToken<ArrayList<MobileSiteDefNavItem>>() {}.getType()));
    }

    public static ArrayList<MobileSiteDefQuickNavigation> getMobileSiteDefQuickNavItems(Context context) {
        String mobileSiteDefQuickNavItems = HLSharePreference.getMobileSiteDefQuickNavItems(context);
        if (TextUtils.isEmpty(mobileSiteDefQuickNavItems)) {
            return new ArrayList<>();
        }
        Gson gson = EAFNavResponseKt.getGson();
        return (ArrayList) (!(gson instanceof Gson) ? gson.fromJson(mobileSiteDefQuickNavItems, new TypeToken<ArrayList<MobileSiteDefQuickNavigation>>() {}.getType()) : GsonInstrumentation.fromJson(gson, mobileSiteDefQuickNavItems, new TypeToken<ArrayList<MobileSiteDefQuickNavigation>>() {}.getType()));
    }

    /**
     * Returns null for a malformed URL. A null message makes Log.e throw, so callers must check
     * the result.
     */
    public static URL getURL(String str) {
        try {
            return new URL(str);
        } catch (MalformedURLException e) {
            Log.e(logTag, e.getMessage());
            return null;
        }
    }

    /**
     * Any package that the package manager cannot resolve counts as not installed.
     */
    public static boolean isAppInstalled(String str, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(str, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when new navigation is disabled.
     */
    public static boolean isContextEafApp(Context context) {
        return HLSharePreference.getIsNewNavDisabledBoolean(context);
    }

    /**
     * Requires EAF nav enabled and new nav not disabled, so this and isContextEafApp are never
     * both true.
     */
    public static boolean isMobileSiteDefApp(Context context) {
        return HLSharePreference.getIsEAFNavEnabledBoolean(context) && !HLSharePreference.getIsNewNavDisabledBoolean(context);
    }

    /**
     * Steps back through history and jumps to the first entry urlIsLoadable accepts. If none is
     * found, it falls back as follows: when z is set, it finishes the activity; with a Ixravio IdP
     * app or a cloud session cookie, it goes home; otherwise it starts quick start.
     */
    public static void onWebViewBack(WebView webView, boolean z, Context context, boolean z2) {
        WebBackForwardList copyBackForwardList = webView.copyBackForwardList();
        boolean hasNavigated = false;
        // The back offset grows by -1 each pass, so -1 is the previous entry, -2 the one before
        // that, and so on.
        for (int backCounter = -1; webView.canGoBackOrForward(backCounter) && !hasNavigated; backCounter--) {
            String url = copyBackForwardList.getItemAtIndex(copyBackForwardList.getCurrentIndex() + backCounter).getUrl();
            if (urlIsLoadable(url, z)) {
                URL hlWebViewUrlObject = getURL(url);
                // On a master site, history entries on the base host end the back navigation
                if (!z && HLBaseWebViewActivity.isMasterSite && hlWebViewUrlObject != null && HLSharePreference.getBaseWebUrl(context).contains(hlWebViewUrlObject.getHost())) {
                    // The break leaves hasNavigated false, so the fallback below runs.
                    break;
                }
                webView.goBackOrForward(backCounter);
                hasNavigated = true;
            }
        }
        if (!hasNavigated) {
            if (z) {
                ((Activity) context).finish();
            } else if (HealtheLifeUtil.isIxravioIdpApp(context) || HLBaseWebViewClient.isCloudSessionCookiePresent) {
                backToHomeScreen(z2, context);
            } else {
                HealtheLifeUtil.startQuickStartActivity(context);
                ((Activity) context).finish();
            }
        }
    }

    /**
     * This removes only if a fragment is present. It uses commit, unlike the loader reset, so it
     * throws after state has been saved.
     */
    public static void resetErrorView(Context context) {
        FragmentActivity fragmentActivity = (FragmentActivity) context;
        if (fragmentActivity.getSupportFragmentManager().findFragmentById(R.id.error_view_frame_layout) != null) {
            FragmentTransaction beginTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
            beginTransaction.remove(fragmentActivity.getSupportFragmentManager().findFragmentById(R.id.error_view_frame_layout)).commit();
            ((Activity) context).findViewById(R.id.error_view_frame_layout).setVisibility(View.GONE);
        }
    }

    public static void resetQuickStartLoaderView(Context context) {
        FragmentActivity fragmentActivity = (FragmentActivity) context;
        if (fragmentActivity.getSupportFragmentManager().findFragmentById(R.id.quickstart_loader_frame_layout) != null) {
            FragmentTransaction beginTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
            beginTransaction.remove(fragmentActivity.getSupportFragmentManager().findFragmentById(R.id.quickstart_loader_frame_layout)).commitAllowingStateLoss();
            ((Activity) context).findViewById(R.id.quickstart_loader_frame_layout).setVisibility(View.GONE);
        }
    }

    /**
     * The menu is rebuilt as Home, then up to two custom items, then Menu. Supported quick navs
     * take precedence. Primary nav items are used only for patient portal sites. The context must
     * implement OnNavigationItemSelectedListener.
     */
    public static HashMap<Integer, String> setUpBottomNavigation(BottomNavigationView bottomNavigationView, ArrayList<MobileSiteDefQuickNavigation> arrayList, Context context) {
        HashMap<Integer, String> hashMap;
        Menu menu = bottomNavigationView.getMenu();
        menu.clear();
        menu.add(0, R.id.btm_navigation_home, 0, context.getString(R.string.btm_nav_home)).setIcon(R.drawable.btm_nav_home);

        hashMap = new HashMap<>();
        ArrayList<MobileSiteDefQuickNavigation> supportedQuickNavs = filterSupportedQuickNavs(arrayList);
        if (supportedQuickNavs.isEmpty()) {
            if (AppType.isPatientPortal(HLSharePreference.getBaseWebUrl(context))) {
                hashMap = addNavItemMenuItems(menu, context, getMobileSiteDefPrimaryNavItems(context));
            }
        } else {
            hashMap = addQuickNavMenuItems(menu, supportedQuickNavs);
        }
        menu.add(0, R.id.btm_navigation_menu, 0, context.getString(R.string.btm_nav_menu)).setIcon(R.drawable.btm_nav_menu);
        bottomNavigationView.setOnNavigationItemSelectedListener((BottomNavigationView.OnNavigationItemSelectedListener) context);
        bottomNavigationView.setVisibility(View.VISIBLE);
        return hashMap;
    }

    public static boolean shouldShowPrepPrompt(Context context, String str) {
        boolean samsungHealthPrePromptOptOut = HLSharePreference.getSamsungHealthPrePromptOptOut(context);
        // The prompt shows only if the Valdic call succeeded, the path is exactly one of the two
        // tracker pages, and the user has not opted out.
        return HLBaseWebViewActivity.isValdicCallSuccess && ("/pages/health_trackers".equals(str) || "/pages/wellness/health_trackers".equals(str)) && !samsungHealthPrePromptOptOut;
    }

    public static void startQuickStartLoadingView(Context activity, String str) {
        QuickStartLoaderFragment quickStartLoaderFragment = QuickStartLoaderFragment.newInstance(str);
        ((Activity) activity).findViewById(R.id.quickstart_loader_frame_layout).setVisibility(View.VISIBLE);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().replace(R.id.quickstart_loader_frame_layout, quickStartLoaderFragment, "QUICK_START_LOADER_FRAGMENT_TAG").commitAllowingStateLoss();
    }

    public static boolean urlIsLoadable(String str) {
        return urlIsLoadable(str, false);
    }

    /**
     * Rejects opaque URIs, about:blank, and paths with auth, session or utility fragments.
     * Matching is by substring, so "/saml" also rejects "/samlx". oauth paths are allowed only
     * when z is set.
     */
    public static boolean urlIsLoadable(String str, boolean z) {
        Uri parse = Uri.parse(str);
        String path = parse.getPath();
        if (path == null) {
            // A null path is treated as empty so the contains checks cannot throw.
            path = "";
        }
        return parse.isHierarchical() && !path.contains("login_callback") && !path.contains("select-org") && !path.contains("/saml") && (z || !path.contains("oauth")) && !path.contains("keep-alive") && !path.contains("notificare") && !path.contains("context_eaf") && !path.contains("session_tokens") && !path.contains("pagelet") && !path.contains("favicon") && !str.equalsIgnoreCase("about:blank");
    }
}
