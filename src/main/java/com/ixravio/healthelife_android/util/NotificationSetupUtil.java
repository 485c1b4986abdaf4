package com.ixravio.healthelife_android.util;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.firebaseNotifications.HLFireBaseMessagingService;

/**
 * Notification permission and channel set-up for push messages and local reminders.
 */
public class NotificationSetupUtil {

    /**
     * True when notifications may be posted: POST_NOTIFICATIONS is granted (Android 13+) and the
     * user has not turned notifications off for the app.
     */
    public static boolean permissionsGranted(Context context) {
        // Below Android 13 there is no runtime permission, so only the user's notification switch
        // decides.
        boolean permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        return permissionGranted && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Creates the channel notifications are posted on; without it nothing shows on Android 8+.
     * Creating it again is harmless.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The push service's channel id, so reminders and push messages share one channel the
            // user can mute.
            NotificationChannel channel = new NotificationChannel(HLFireBaseMessagingService.HEALTHE_LIFE_NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
