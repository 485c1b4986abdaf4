/*
 * Handles Firebase Cloud Messaging events. For each incoming message it checks that the user
 * allows push notifications and that permission is granted. It then builds a notification from the
 * payload's "title" and "body" whose tap opens MainWebViewActivity with the payload's "msg-url",
 * logs a push event and posts the notification. On a new token it stores the token in shared
 * preferences and then calls TokenRegistrationUtil to register it with the server. MessageData
 * reads payload keys so that any missing key comes back as an empty string.
 */
package com.ixravio.healthelife_android.firebaseNotifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger;
import com.ixravio.healthelife_android.presenter.MainWebViewActivity;
import com.ixravio.healthelife_android.util.NotificationSetupUtil;
import com.ixravio.healthelife_android.util.TokenRegistrationUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class HLFireBaseMessagingService extends FirebaseMessagingService {

    public static final String HEALTHE_LIFE_NOTIFICATION_CHANNEL_ID = "healthelife_notification_channel_id";
    private final Random random = new Random();
    protected final Logger logger = new Logger();

    /**
     * Both the in-app preference and the system permission must be true; either one being false
     * suppresses the notification.
     */
    private boolean canShowNotification() {
        return HLSharePreference.getAllowPushNotificationBoolean(this)
                && NotificationSetupUtil.permissionsGranted(this);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // When display is not allowed the message is dropped without logging anything.
        if (canShowNotification()) {
            final MessageData messageData = new MessageData(remoteMessage);

            // called when message is received.
            // Intent to open the main web view
            Intent intent = new Intent(this, MainWebViewActivity.class);
            // A payload without "msg-url" still puts the extra, as an empty string rather than
            // leaving it absent.
            intent.putExtra("msg-url", messageData.get("msg-url"));
            intent.putExtra("notification-selected", true);

            //using a random number to make sure that the notifications do not overwrite each other
            final int id = random.nextInt(Integer.MAX_VALUE);
            // FLAG_IMMUTABLE gives the explicit mutability flag that apps targeting Android 12 or
            // later must pass.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, HEALTHE_LIFE_NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            notificationBuilder.setContentTitle(messageData.get("title"));
            notificationBuilder.setContentText(messageData.get("body"));
            // Auto-cancel removes the notification once the user taps it.
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon);
            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("param_title", messageData.get("title"));
            // The event is logged with only the title, and this happens before notify is called.
            logger.logUserAction("push", "success", eventData);

            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        //called when new token is generated
        HLSharePreference.setFCMToken(token, getApplicationContext());
        // sending the device token to the server
        TokenRegistrationUtil tokenRegistration = new TokenRegistrationUtil(this);
        tokenRegistration.callConsumerPushRegisterApi("");
    }

    private static class MessageData {

        private final RemoteMessage message;

        public MessageData(final RemoteMessage message) {
            this.message = message;
        }


        @NonNull
        public String get(String key) {
            return get(key, "");
        }

        @NonNull
        public String get(String key, @NonNull String defaultValue) {
            // A null message and a null data map both fall through to the default, so get("title")
            // on a payload without a title returns "".
            final Map<String, String> messagePayloadData = message == null ? null : message.getData();
            final String value =  messagePayloadData == null ? null : messagePayloadData.get(key);
            return value != null ? value : defaultValue;
        }
    }
}
