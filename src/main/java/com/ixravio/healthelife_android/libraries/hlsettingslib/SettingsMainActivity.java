package com.ixravio.healthelife_android.libraries.hlsettingslib;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.ixravio.healthelife_android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Shows the categories and preferences that SettingsBuilder put in the intent as a plain list:
 * preferences without a category first, then each category's title followed by its preferences.
 * Switch rows report changes to their registered callback; the rows marked manage_notifications,
 * license_agreement and acknowledgement are intercepted when tapped.
 */
public class SettingsMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are expected; if one is missing, its list is null and the loops below throw.
        ArrayList<HashMap<String, String>> categories = getBundle("category_bundle");
        ArrayList<HashMap<String, String>> preferences = getBundle("preference_bundle");

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // Preferences without a category come first, above every category header.
        addPreferences(list, preferences, null);
        for (HashMap<String, String> category : categories) {
            // Category maps use the same title and summary keys as preferences.
            TextView header = newRow(new TextView(this), category, true);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            list.addView(header);
            // A category's preferences name it in sub_preference_of by its preference_key.
            addPreferences(list, preferences, category.get("preference_key"));
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
        setUpAppBar();
    }

    /**
     * The app bar's back arrow returns to the screen that opened the settings, as the back key does.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    private ArrayList<HashMap<String, String>> getBundle(String key) {
        // Only the outer ArrayList is checked here; a wrong element type throws ClassCastException
        // when the loops read it.
        return (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra(key);
    }

    /**
     * Adds the preferences whose parent is the given category key (null: no category).
     */
    private void addPreferences(LinearLayout list, ArrayList<HashMap<String, String>> preferences,
                                @Nullable String category) {
        for (HashMap<String, String> preference : preferences) {
            // Objects.equals also matches null, so a null category picks the preferences that have
            // no sub_preference_of.
            if (!Objects.equals(category, preference.get("sub_preference_of"))) {
                continue;
            }
            // Any other type, or no type at all, is shown as a tappable text row.
            if (PreferenceType.SWITCH_PREFERENCE.name().equals(preference.get("preference_type"))) {
                list.addView(newSwitchRow(preference));
            } else {
                // The summary of a license agreement or acknowledgement is the text the row opens.
                boolean opensText = preference.containsKey("license_agreement")
                        || preference.containsKey("acknowledgement");
                TextView row = newRow(new TextView(this), preference, !opensText);
                row.setOnClickListener(view -> onPreferenceClicked(preference));
                list.addView(row);
            }
        }
    }

    /**
     * The title on the first line and, when there is one and it is wanted, the summary below it.
     */
    private <T extends TextView> T newRow(T row, HashMap<String, String> preference, boolean showSummary) {
        String title = preference.get("categories_title");
        String summary = preference.get("preference_summary");
        // A missing or empty summary gives a title-only row.
        row.setText(showSummary && !TextUtils.isEmpty(summary) ? title + "\n" + summary : title);
        int padding = getResources().getDimensionPixelSize(R.dimen.settings_row_padding);
        row.setPadding(padding, padding, padding, padding);
        return row;
    }

    /**
     * A switch showing its stored value; when a callback was registered, every change is passed
     * to it.
     */
    private SwitchCompat newSwitchRow(HashMap<String, String> preference) {
        SwitchCompat row = newRow(new SwitchCompat(this), preference, true);
        // Any value other than "true", ignoring case, including a missing one, reads as off. Set
        // before the listener is attached, so the stored value is not reported as a change.
        row.setChecked(Boolean.parseBoolean(preference.get("biometric_switch_value")));
        String callbackIndex = preference.get("callback_index_key");
        if (callbackIndex != null) {
            // callback_index_key holds a decimal index into SettingsBuilder.preferenceCallbacks; a
            // value that is not a number throws NumberFormatException.
            ValueCallback<Boolean> callback = SettingsBuilder.preferenceCallbacks.get(Integer.parseInt(callbackIndex));
            row.setOnCheckedChangeListener((button, isChecked) -> callback.onReceiveValue(isChecked));
        }
        return row;
    }

    /**
     * Manage notifications opens the system's notification settings for this app; a license
     * agreement or acknowledgement shows its text in a dialog. Other rows do nothing.
     */
    private void onPreferenceClicked(HashMap<String, String> preference) {
        if (preference.containsKey("manage_notifications")) {
            // EXTRA_APP_PACKAGE opens this app's page rather than the list of all apps.
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        } else if (preference.containsKey("license_agreement") || preference.containsKey("acknowledgement")) {
            // The OK button has no listener, so it only closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(preference.get("categories_title"))
                    .setMessage(preference.get("preference_summary"))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Applies the app-bar extras: the colour, the title, and dark or (by default) light title
     * and back arrow.
     */
    private void setUpAppBar() {
        // Requires a theme with an action bar; without one appBar is null.
        ActionBar appBar = getSupportActionBar();
        Intent intent = getIntent();
        if (intent.hasExtra("custom_app_bar_color_key")) {
            // hasExtra is checked first because the default of 0 is a fully transparent colour.
            appBar.setBackgroundDrawable(new ColorDrawable(intent.getIntExtra("custom_app_bar_color_key", 0)));
        }
        String customTitle = intent.getStringExtra("custom_app_bar_title_key");
        // Falls back to the activity's own title.
        SpannableString title = new SpannableString(customTitle != null ? customTitle : getTitle());
        // use_dark_app_bar_theme true gives black text and arrow, for a light bar; otherwise
        // white.
        int textColor = intent.getBooleanExtra("use_dark_app_bar_theme", false) ? Color.BLACK : Color.WHITE;
        title.setSpan(new ForegroundColorSpan(textColor), 0, title.length(), 0);
        appBar.setTitle(title);
        // mutate() gives this screen its own copy, so the tint does not change the shared drawable
        // used elsewhere.
        Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material).mutate();
        backArrow.setTint(textColor);
        appBar.setHomeAsUpIndicator(backArrow);
        appBar.setDisplayHomeAsUpEnabled(true);
    }
}
