/*
 * The constructor builds one dialog holding only a ProgressBar, and show and dismiss reuse it, so
 * one instance can be shown again after dismissal.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A modal spinner over the activity: the user waits until it is dismissed.
 */
public class HLProgressSpinnerImpl {

    private final Dialog dialog;

    public HLProgressSpinnerImpl(Activity activity) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(activity));
        // Back presses and outside touches cannot close it; only dismiss() does.
        dialog.setCancelable(false);
        // A transparent window leaves only the spinner visible over the activity.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
