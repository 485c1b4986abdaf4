package com.ixravio.healthelife_android.util

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.ixravio.healthelife_android.broadcastReceiver.LocalNotificationReceiver
import java.util.Calendar

/**
 * A reminder notification that opens [url], posted by [LocalNotificationReceiver] when it is due.
 * As a permission request it asks for POST_NOTIFICATIONS and schedules once that is granted.
 */
class LocalNotificationUtil(
    private val context: Context,
    private val type: NotificationType,
    private val title: String,
    private val message: String,
    private val delay: Int,
    private val hour: Int,
    private val url: String,
    private val tag: String
) : PermissionsRequestUtil(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST_CODE) {

    enum class NotificationType {
        CHALLENGE_NOTIFICATION,
        TRACKER_NOTIFICATION
    }

    /**
     * Schedules the reminder [delay] days from today at [hour] o'clock; one reminder per type, a
     * new one replaces the old. Returns false, scheduling nothing, while the permission is needed.
     */
    fun createAndScheduleNotification(): Boolean {
        // Below Android 13 the permission does not exist, so scheduling goes ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        NotificationSetupUtil.createNotificationChannel(context)
        // For example, delay 1 and hour 9 give 09:00:00 tomorrow. Delay 0 with an hour already
        // past gives a past time, and the alarm then fires at once.
        val dueTime = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, delay)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }
        val intent = Intent(context, LocalNotificationReceiver::class.java)
            .putExtra(LocalNotificationReceiver.EXTRA_ID, type.ordinal)
            .putExtra(LocalNotificationReceiver.EXTRA_TAG, tag)
            .putExtra(LocalNotificationReceiver.EXTRA_TITLE, title)
            .putExtra(LocalNotificationReceiver.EXTRA_MESSAGE, message)
            .putExtra(LocalNotificationReceiver.EXTRA_URL, url)
        // The same request code and component return the existing PendingIntent.
        // FLAG_UPDATE_CURRENT puts in the new extras, and set then replaces the earlier alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context, type.ordinal, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // set is inexact; the system may deliver the alarm somewhat later.
        alarmManager.set(AlarmManager.RTC_WAKEUP, dueTime.timeInMillis, pendingIntent)
        return true
    }

    override fun onGranted() {
        // Runs only after the permission is granted, so the check above passes.
        createAndScheduleNotification()
    }

    companion object {
        /**
         * Must differ from the codes of other permission requests, since onResult drops results
         * with any other code.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 131
    }
}
