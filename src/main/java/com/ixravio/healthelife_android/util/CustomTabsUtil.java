/*
 * Launches a Custom Tab for a URL from the given activity. setToUseBackArrow takes effect only if
 * it is called before openCustomTab, because the flag is read only while the tab is being built.
 */
package com.ixravio.healthelife_android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil;

/**
 * Opens web pages in a Custom Tab with the branded toolbar colour.
 */
public class CustomTabsUtil {

    private final Activity activity;
    /**
     * While this is false, the tab keeps the browser's default close button.
     */
    private boolean useBackArrow = false;

    public CustomTabsUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * The tab's close button becomes a back arrow.
     */
    public void setToUseBackArrow() {
        useBackArrow = true;
    }

    public void openCustomTab(String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(HLThemingUtil.getBrandedPrimaryColor(activity));
        if (useBackArrow) {
            Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.arrow_left);
            // setCloseButtonIcon needs a Bitmap, so the drawable is drawn into one the size of the
            // drawable's intrinsic dimensions.
            Bitmap icon = Bitmap.createBitmap(arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            // A drawable's default bounds are empty, so without this line the canvas would stay
            // blank.
            arrow.setBounds(0, 0, icon.getWidth(), icon.getHeight());
            arrow.draw(new Canvas(icon));
            builder.setCloseButtonIcon(icon);
        }
        builder.build().launchUrl(activity, Uri.parse(url));
    }
}
