/*
 * Turns broadcast intents into calls on a WebViewBroadcastListener. onReceive switches on the
 * intent's action string and forwards each of seven known actions to one listener method; any
 * other action does nothing. The listener must be set before a matching broadcast arrives, through
 * the one-argument constructor or the public field, because the no-argument constructor leaves it
 * null.
 */
package com.ixravio.healthelife_android.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixravio.healthelife_android.interfaces.WebViewBroadcastListener;

public class WebViewBroadcastReceiver extends BroadcastReceiver {

    public WebViewBroadcastListener webViewBroadcastListener;

    public WebViewBroadcastReceiver() {}

    public WebViewBroadcastReceiver(WebViewBroadcastListener webViewBroadcastListener) {
        this.webViewBroadcastListener = webViewBroadcastListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Switching on a String needs a non-null value, so an intent with no action throws a
        // NullPointerException here rather than being ignored.
        switch (intent.getAction()) {
            case "startSettingLibrary":
                webViewBroadcastListener.startSettingsActivity();
                break;
            case "startChangeSiteActivity":
                webViewBroadcastListener.startChangeSiteActivity();
                break;
            case "trackerNotification":
                webViewBroadcastListener.scheduleTrackerNotification();
                break;
            case "logoutFinished":
                webViewBroadcastListener.onLogoutReceived();
                break;
            case "backButtonPressedOnAppLink":
                webViewBroadcastListener.onBackPressedForAppLink();
                break;
            case "loadQuickStart":
                webViewBroadcastListener.startQuickStartActivity();
                break;
            case "restartApp":
                webViewBroadcastListener.restartApp();
                break;
        }
    }
}
