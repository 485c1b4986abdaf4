package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hldownloadmanagerlib.HLCalendarIntent;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLBaseJavascriptAppInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import net.fortuna.ical4j.data.ParserException;

/**
 * The JavaScript bridge the pages call as "Android". Its methods run on the bridge's own thread,
 * so they hand their work to the activity's UI thread.
 */
public class HLBaseJavascriptAppInterfaceImpl implements HLBaseJavascriptAppInterface {

    private final HLBaseWebViewActivity activity;

    public HLBaseJavascriptAppInterfaceImpl(HLBaseWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    @JavascriptInterface
    public void displayToast(String message) {
        // The bridge thread must not touch views, so the toast is posted to the UI thread and
        // shown there.
        activity.runOnUiThread(() -> activity.displayToast(message));
    }

    /**
     * Opens the video visit in the tab view after asking for the camera and microphone. The visit
     * may be given relative to the page it was started from.
     */
    @JavascriptInterface
    public void launchVideoVisit(String tenant, String visit, String name, String url, String type, String uniqueId, String realmId) {
        // Runs on the UI thread because it asks for permissions and starts an activity.
        activity.runOnUiThread(() -> {
            activity.requestAmwellPermissions();
            Intent intent = new Intent(activity, HLTabViewActivity.class);
            // An absolute visit is used as is; a relative one resolves against url, so "/a/b" with
            // "v/1" gives "/a/v/1". A malformed url throws IllegalArgumentException.
            intent.putExtra("HL_WEB_VIEW_URL", URI.create(url).resolve(visit).toString());
            activity.startActivity(intent);
        });
    }

    /**
     * Stores a "data:text/calendar;base64,…" link as an .ics file in the app's Download folder and
     * offers its events to the calendar.
     */
    public static void convertBase64StringToIcsAndStoreIt(String dataUrl, Context context) throws IOException {
        // Everything after the first comma is the payload, percent-decoded before Base64. With no
        // comma, the whole string is decoded. Bad Base64 throws IllegalArgumentException.
        byte[] ics = Base64.decode(Uri.decode(dataUrl.substring(dataUrl.indexOf(',') + 1)), Base64.DEFAULT);
        // The millisecond timestamp keeps each saved event instead of overwriting. This is the
        // folder that DownloadsFragment lists, so the file shows among downloads.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "event-" + System.currentTimeMillis() + ".ics");
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(ics);
        }
        // Must match the authority the file provider is declared with, including the per-app id
        // prefix.
        String authority = HLSharePreference.getIxravioAppID(context) + "." + context.getString(R.string.file_download_provider);
        try {
            new HLCalendarIntent(FileProvider.getUriForFile(context, authority, file), context).openCalendarEvent();
        } catch (ParserException e) {
            // Calendar parse failures are wrapped so callers handle a single IOException.
            throw new IOException(e);
        }
    }
}
