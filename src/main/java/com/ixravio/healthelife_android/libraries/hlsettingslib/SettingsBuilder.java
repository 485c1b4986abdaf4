package com.ixravio.healthelife_android.libraries.hlsettingslib;

import android.content.Context;
import android.content.Intent;
import android.webkit.ValueCallback;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles the creation of HashMaps for attributes of preferences and categories
 * to be passed to SettingsMainActivity.
 */
public class SettingsBuilder {

    /**
     * Shared across every builder instance and never cleared here, so callback indexes keep
     * growing for the life of the process; the index stored in a switch preference points into
     * this list.
     */
    protected static final ArrayList<ValueCallback<Boolean>> preferenceCallbacks = new ArrayList<>();
    private final Context context;
    private final ArrayList<HashMap<String, String>> categoryPreferences = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> preferences = new ArrayList<>();
    /**
     * Overwritten by each new builder with the package name of the context it was given.
     */
    public static String packageName;
    private Integer customAppBarColor = null;
    private String customAppBarTitle = null;
    private Boolean useDarkAppBarTheme = null;

    public SettingsBuilder(Context context) {
        this.context = context;
        packageName = context.getPackageName();
    }

    /**
     * Passes both lists directly; preferences and categories added after this call do not appear
     * in an intent that has already been built.
     */
    public Intent createSettingsIntent() {
        Intent intent = new Intent(context, SettingsMainActivity.class);
        intent.putExtra("category_bundle", categoryPreferences);
        intent.putExtra("preference_bundle", preferences);

        // App bar extras are added only when set, so the receiving activity can tell "not set"
        // apart from a value.
        if (customAppBarColor != null) {
            intent.putExtra("custom_app_bar_color_key", customAppBarColor);
        }
        if (customAppBarTitle != null) {
            intent.putExtra("custom_app_bar_title_key", customAppBarTitle);
        }
        if (useDarkAppBarTheme != null) {
            intent.putExtra("use_dark_app_bar_theme", useDarkAppBarTheme);
        }

        return intent;
    }

    /**
     * Use to add category preferences to the list of categories.
     *
     * @param keyName     The key of the category
     * @param description The text that describes the preference
     * @param title       The title to be displayed in the preferenceCategory
     */
    public void addCategory(String keyName, String description, String title) {
        // Categories go into their own list, never mixed with preferences; a category has a key
        // but no parent.
        categoryPreferences.add(generatePreference(keyName, description, title,
                null, PreferenceType.CATEGORY_PREFERENCE));
    }

    /**
     * Used to add preferences of the given type to list preferences in the category
     * specified by the preferenceCategory param. No key is set for the preference.
     *
     * @param description        The text that describes the preference
     * @param title              The title to be displayed in the preferenceCategory
     * @param preferenceCategory The parent preferenceCategory to put this into
     * @param preferenceType     The type of the preference
     */
    public void addPreference(String description, String title,
                              String preferenceCategory, PreferenceType preferenceType) {
        preferences.add(generatePreference(null, description, title,
                preferenceCategory, preferenceType));
    }

    /**
     * Used to add preferences to list preferences in the category specified by
     * the preferenceCategory param. No key is set for the preference.
     *
     * @param summary            The text that describes the preference
     * @param title              The title to be displayed in the preferenceCategory
     * @param preferenceCategory The parent preferenceCategory to put this into
     */
    public void addPreference(String summary, String title, @Nullable String preferenceCategory) {
        preferences.add(generatePreference(null, summary, title, preferenceCategory, PreferenceType.PREFERENCE));
    }

    /**
     * Used to add a switch preference to list preferences in the category specified
     * by the preferenceCategory param. The switch value is stored in the preference,
     * and if a callback is given, it is registered and its index stored as well.
     *
     * @param summary            The text that describes the preference
     * @param title              The title to be displayed in the preferenceCategory
     * @param preferenceCategory The parent preferenceCategory to put this into
     * @param callback           Callback for switch changes, may be null
     * @param switchValue        The value of the switch
     */
    public void addSwitchPreference(String summary, String title,
                                    String preferenceCategory, ValueCallback<Boolean> callback, Boolean switchValue) {
        HashMap<String, String> preference = generatePreference(null, summary, title,
                preferenceCategory, PreferenceType.SWITCH_PREFERENCE);
        // switchValue must not be null, because toString() is called on it directly.
        preference.put("biometric_switch_value",
                switchValue.toString());

        // The index is read before the add, so it equals the callback's position in the list; for
        // example, with two callbacks already registered, this one is stored as "2".
        if (callback != null) {
            preference.put("callback_index_key",
                    String.valueOf(preferenceCallbacks.size()));
            preferenceCallbacks.add(callback);
        }

        preferences.add(preference);
    }

    /**
     * Used to add License Agreement-related preferences to list preferences in the
     * category specified by the preferenceCategory param.
     * The preference type is set in generatePreference, and additionally,
     * the license agreement key is set in order to be detected and intercepted.
     *
     * @param summary            The text that describes the preference
     * @param title              The title to be displayed in the preferenceCategory
     * @param preferenceCategory The parent preferenceCategory to put this into
     */
    public void addLicenseAgreement(String summary, String title, String preferenceCategory) {
        HashMap<String, String> preference = generatePreference(null, summary, title,
                preferenceCategory, PreferenceType.PREFERENCE);
        // The value is empty; only the presence of the key marks this preference for special
        // handling.
        preference.put("license_agreement", "");
        preferences.add(preference);
    }

    /**
     * Used to add Acknowledgements-related preferences to list preferences in
     * the category specified by the preferenceCategory param.
     * The preference type is set in generatePreference, and additionally,
     * the acknowledgement key is set in order to be detected and intercepted.
     *
     * @param summary            The text that describes the preference
     * @param title              The title to be displayed in the preferenceCategory
     * @param preferenceCategory The parent preferenceCategory to put this into
     */
    public void addAcknowledgement(String summary, String title, String preferenceCategory) {
        HashMap<String, String> preference = generatePreference(null, summary, title,
                preferenceCategory, PreferenceType.PREFERENCE);
        // Only the presence of this key matters; its value is left empty.
        preference.put("acknowledgement", "");
        preferences.add(preference);
    }

    /**
     * Used to add Manage Notifications-specific preferences to list preferences
     * in the category specified by the preferenceCategory param.
     * The preference type is set in generatePreference, and additionally,
     * the manage notifications key is set to be detected and intercepted.
     *
     * @param manageNotificationsSummary The hint/summary of notifications-hosting page
     *                                   to show on the Manage Notifications preference
     * @param title                      The title to be displayed in the preferenceCategory
     * @param preferenceCategory         The parent preferenceCategory to put this into
     */
    public void addManageNotificationsPreference(String manageNotificationsSummary,
                                                 String title,
                                                 String preferenceCategory) {
        HashMap<String, String> preference = generatePreference(null,
                manageNotificationsSummary, title,
                preferenceCategory, PreferenceType.PREFERENCE);
        // Only the presence of this key matters; its value is left empty.
        preference.put("manage_notifications", "");

        preferences.add(preference);
    }

    /**
     * Called by each of the methods which put preferences/categories into
     * the ArrayLists, so the code doesn't have to be repeated every time.
     *
     * @param sharedPreferenceName     The name of the Shared preference
     * @param preferenceSummary        The text to be displayed by the preference
     * @param categoryTitle            The title which is displayed at the beginning
     *                                 of a category, above its preferences
     * @param parentPreferenceCategory The pre-existing category to attach a sub-preference
     *                                 to, if applicable; can be null if a category preference
     * @param preferenceType           The type of preference this will be
     * @return The HashMap representing the preference, to be given to the
     * ArrayList of HashMaps.
     */
    public HashMap<String, String> generatePreference(String sharedPreferenceName,
                                                      String preferenceSummary,
                                                      String categoryTitle,
                                                      @Nullable String parentPreferenceCategory,
                                                      PreferenceType preferenceType) {
        HashMap<String, String> preference = new HashMap<>();
        // Null values are stored as null entries, so every map carries the same five keys whatever
        // the caller supplies.
        preference.put("sub_preference_of", parentPreferenceCategory);
        preference.put("preference_key", sharedPreferenceName);
        preference.put("preference_summary", preferenceSummary);
        preference.put("categories_title", categoryTitle);
        // The enum name is stored as text, so renaming a PreferenceType constant changes the value
        // the reader matches against.
        preference.put("preference_type", preferenceType.toString());

        return preference;
    }

    /**
     * GETTER for category preferences ArrayList
     *
     * @return The ArrayList of categories is in-scope
     */
    public ArrayList<HashMap<String, String>> getPreferenceCategoryArrayList() {
        // Returns the live list, not a copy; changes made by the caller show up in later intents.
        return categoryPreferences;
    }

    /**
     * GETTER for preferences ArrayList
     *
     * @return The ArrayList of preferences that is in-scope
     */
    public ArrayList<HashMap<String, String>> getPreferenceArrayList() {
        return preferences;
    }

    /**
     * Use to override the default color of the app bar.
     *
     * @param customColor The custom color to be applied to the app bar.
     */
    public void setCustomAppBarColor(Integer customColor) {
        this.customAppBarColor = customColor;
    }

    /**
     * Use to override the default title displayed in the app bar.
     *
     * @param customTitle The custom title to be displayed in the app bar.
     */
    public void setCustomAppBarTitle(String customTitle) {
        this.customAppBarTitle = customTitle;
    }

    /**
     * Use to override the default behavior of using a light text theme for the app bar.
     *
     * @param useDarkTheme True if you would like the settings title and icons to be dark.
     */
    public void setUseDarkActionBarTheme(Boolean useDarkTheme) {
        this.useDarkAppBarTheme = useDarkTheme;
    }

    /**
     * Starts Intent created by createSettingsIntent
     */
    public void start() {
        // The context must be able to start an activity; an application context without
        // FLAG_ACTIVITY_NEW_TASK makes startActivity throw.
        context.startActivity(createSettingsIntent());
    }
}
