/*
 * Builds a notification from the alarm intent's extras and posts it on the app's notification
 * channel. Its tap action starts MainWebViewActivity carrying the reminder's URL.
 */
package com.ixravio.healthelife_android.broadcastReceiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.firebaseNotifications.HLFireBaseMessagingService;
import com.ixravio.healthelife_android.presenter.MainWebViewActivity;

/**
 * Posts a reminder scheduled by LocalNotificationUtil when it is due. Tapping it opens its URL in
 * the main web view, the same way a push message does.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TAG = "tag";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_URL = "url";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id becomes 0. The id is used both as the pending intent's request code and as
        // the notification id.
        int id = intent.getIntExtra(EXTRA_ID, 0);
        Intent openIntent = new Intent(context, MainWebViewActivity.class);
        openIntent.putExtra("msg-url", intent.getStringExtra(EXTRA_URL));
        openIntent.putExtra("notification-selected", true);
        // Each id gets its own pending intent, so each reminder keeps its own URL. A later
        // reminder with the same id overwrites the earlier intent's extras through
        // FLAG_UPDATE_CURRENT. FLAG_IMMUTABLE supplies the mutability flag that recent Android
        // versions require.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, HLFireBaseMessagingService.HEALTHE_LIFE_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same tag and id replaces a notification already shown, so repeats
        // of one reminder do not stack.
        notificationManager.notify(intent.getStringExtra(EXTRA_TAG), id, builder.build());
    }
}
