package com.ixravio.healthelife_android.libraries.hldownloadmanagerlib;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger;
import com.ixravio.healthelife_android.libraries.hldownloadmanagerlib.interfaces.DownloadCallback;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseJavascriptAppInterfaceImpl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.fortuna.ical4j.data.ParserException;

import org.apache.commons.lang.StringUtils;

/*
HLDownLoadListener is responsible for the File Download Setup and handling downloaded files.
*/

public class HLDownLoadListener implements DownloadListener {

    /**
     * Static and shared; HLCalendarIntent logs through this same instance.
     */
    public static Logger logger = new Logger();

    protected DownloadManager mDownloadManager;
    protected DownloadCallback downloadCallback;
    private Context context;

    public HLDownLoadListener(Context context, DownloadCallback downloadCallback) {
        this.context = context;
        this.mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.downloadCallback = downloadCallback;
    }

    /**
     * Takes the double-quoted filename from Content-Disposition and keeps only its last path part.
     * Example: "../docs/a.pdf" becomes "a.pdf". Empty, "." or ".." fall back to
     * URLUtil.guessFileName.
     */
    public String getDownloadFileName(String url, String contentDisposition, String mimeType) {
        String downloadFileName;
        String fileName = StringUtils.substringBetween(contentDisposition, "filename=\"", "\"");
        if (fileName != null) {
            // Stripping directories keeps the file inside the downloads directory chosen below.
            fileName = new File(fileName).getName();
        }
        if (fileName != null && !fileName.isEmpty() && !".".equals(fileName) && !"..".equals(fileName)) {
            downloadFileName = fileName;
        } else {
            downloadFileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        }

        return downloadFileName;
    }

    /**
     * Handles the download of the referenced url.
     * It does three things:
     * 1. It sets the location of where we want to download the file to
     * 2. It creates the listener which opens the file at the end of the download
     * 3. It enqueues the download request
     *
     * @param url                The url of what is to be downloaded.
     * @param contentDisposition Content-Disposition of what is downloaded
     * @param mimeType           The type of file
     * @param contentLengthBytes The content size
     */
    @Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimeType, long contentLengthBytes) {
        // This map is also used by the completion receiver, which adds status and mime type before
        // logging.
        final Map<String, Object> params = new HashMap<>();
        if (url != null) {
            Uri uri = Uri.parse(url);
            params.put("hl_url_host", uri.getHost());
        }
        logger.logUserAction("download", "started", params);

        /* a URL of data scheme has been clicked in order to save calendar data */
        if (url.contains("data:text/calendar")) {
            // Keeps the text from "data:text/calendar" onward and drops anything before it.
            final String base64EncodedString = url.substring(url.indexOf("data:text/calendar"));
            try {
                HLBaseJavascriptAppInterfaceImpl.convertBase64StringToIcsAndStoreIt(base64EncodedString, context);
            } catch (IOException e) {
                params.put("download", "error");
                logger.logHandledException(e, params);


            }
            return;
        }

        params.put("hl_mime_type", mimeType);
        // The id of this download, set by the enqueue below; -1 means it is not pending.
        final long[] downloadId = {-1L};
        // A new receiver is registered for each started download. It reacts only to the
        // download-complete broadcast of its own download, and unregisters itself after it.
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts of other downloads, and any after this one was handled, are ignored.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) != downloadId[0]) {
                    return;
                }
                if (downloadCallback != null) {
                    downloadCallback.downloadFinished(url);
                }
                // Reads the mime type with this download's id, the same as the broadcast's id.
                String downloadedFileMimeType = mDownloadManager.getMimeTypeForDownloadedFile(downloadId[0]);
                params.put("hl_mime_type", downloadedFileMimeType);

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId[0]);
                Cursor c = mDownloadManager.query(query);
                // With no matching row, nothing is opened or logged, but the receiver is still
                // unregistered.
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    params.put("hl_status", status);
                    String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    // Only successful downloads that have a local URI are opened.
                    if (status == DownloadManager.STATUS_SUCCESSFUL && uriString != null) {
                        Uri uri = Uri.parse(uriString);
                        params.put("hl_url_host", uri.getHost());
                        try {
                            // Uses the listener's own context, not the receiver's context
                            // parameter.
                            openDownloadedFiles(HLDownLoadListener.this.context, uri, downloadedFileMimeType);
                        } catch (IOException | ParserException e) {
                            params.put("download", "error");
                            logger.logHandledException(e, params);
                        }
                    }
                    logger.logUserAction("download", "finished", params);
                }
                c.close();
                // This download is handled, so the receiver is no longer needed.
                downloadId[0] = -1L;
                HLDownLoadListener.this.context.unregisterReceiver(this);
            }
        };

        // Registered before enqueue, so the completion broadcast can't arrive before a receiver
        // exists.
        context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        //For getting the url from the web
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        //Calendar files are also shown in the downloads UI
        if (mimeType.equals("text/calendar")) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
        } else {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        request.setMimeType(mimeType);
        //cookies are passed along with the download request
        String cookie = CookieManager.getInstance().getCookie(url);
        // Sends the same session cookies as the WebView for this URL.
        request.addRequestHeader("Cookie", cookie);
        // Language code only, such as "en", without a region.
        request.addRequestHeader("Accept-Language", Locale.getDefault().getLanguage());

        String downloadFileName = getDownloadFileName(url, contentDisposition, mimeType);
        // An app-specific external directory. FileProvider later turns this file into a content
        // URI.
        request.setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                downloadFileName);

        //Setting title of request
        request.setTitle(downloadFileName);

        /* start download */
        downloadId[0] = mDownloadManager.enqueue(request);

    }

    /**
     * File URIs are wrapped through FileProvider. Calendar files go to HLCalendarIntent and other
     * types go to ACTION_VIEW. A calendar file with a non-file URI is not opened at all.
     */
    public void openDownloadedFiles(Context context, Uri uri, final String mimeType) throws IOException, ParserException {
        //Create an intent for the download URL.
        if (uri != null) {
            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                String hlAuthority = HLSharePreference.getIxravioAppID(context) + "." + context.getString(R.string.file_download_provider);
                // The authority is prefixed with the app ID when one is stored. Example: ID "abc"
                // gives "abc." plus the provider string. It must match a declared provider, or
                // getUriForFile throws.
                String authority = HLSharePreference.getIxravioAppID(context).isEmpty() ? context.getString(R.string.file_download_provider) : hlAuthority;
                uri = FileProvider.getUriForFile(context, authority, file);
                if ("text/calendar".equals(mimeType)) {
                    //Creates instance of HLCalendarIntent to handle .ICS files
                    HLCalendarIntent calendarIntent = new HLCalendarIntent(uri, context);
                    calendarIntent.openCalendarEvent();
                }
            }
            if (!"text/calendar".equals(mimeType)) {
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setDataAndType(uri, mimeType);
                // The read grant lets the viewer open the content URI. NEW_TASK allows starting
                // from a context that is not an Activity.
                downloadIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    context.startActivity(downloadIntent);
                } catch (ActivityNotFoundException ex) {
                    logger.logUserAction("download", "activity_not_found", null);
                    Toast.makeText(context, R.string.NO_APPLICATION_HANDLER_FOUND, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
