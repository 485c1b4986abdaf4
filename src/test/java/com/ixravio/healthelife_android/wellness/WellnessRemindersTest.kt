package com.ixravio.healthelife_android.wellness

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.broadcastReceiver.LocalNotificationReceiver
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.WellnessTokenServiceApi
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.WellnessTokenServiceCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.WellnessTokenServiceListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLJavascriptUtil
import com.ixravio.healthelife_android.presenter.MainWebViewActivity
import com.ixravio.healthelife_android.presenter.QuickStartViewActivity
import com.ixravio.healthelife_android.presenter.SignedInPortal
import com.ixravio.healthelife_android.presenter.SignedInPortal.Companion.until
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import stubs.backend.Backend
import java.util.Calendar

/** The wellness app's reminders and its sign-in failure snackbar. */
@RunWith(RobolectricTestRunner::class)
class WellnessRemindersTest {
    /**
     * alarms is the AlarmManager shadow, used to read and fire scheduled alarms. A fresh backend
     * starts with each test instance and is stopped in tearDown.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private val backend = Backend.start()

    @Before
    fun setUp() {
        // These flags are static and would carry over between tests in the same run; the first
        // test waits on the challenges flag.
        HLBaseWebViewActivity.hasCalledWellnessSessionTokensApi = false
        HLBaseWebViewActivity.hasCalledChallengesApi = false
        HLBaseWebViewActivity.hasCalledPhaApi = false
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun runningChallengeSchedulesTheSiteReminderOnceNotificationsAreAllowed() {
        val portal = SignedInPortal(backend, "Ixravio General Hospital")
        val activity = portal.open()
        portal.findSession(activity)
        // Push registration asks to post notifications; its dialog shows while the page loads.
        val push = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), push.requestedPermissions.toList())
        // Scans the started activities for the permission dialog's intent. The sequence ends at
        // the first null, and first throws if no such intent was started.
        val pushDialog = generateSequence { shadowOf(activity).nextStartedActivity }
            .first { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        // The page answers the script that reads its CSRF token.
        val webView = shadowOf(activity.mWebView)
        assertEquals(HLJavascriptUtil.getCsrfToken(), webView.lastEvaluatedJavascript)
        // evaluateJavascript returns its result as a JSON value, so the token string is passed
        // wrapped in quotes.
        webView.lastEvaluatedJavascriptCallback.onReceiveValue("\"${backend.csrfToken()}\"")

        // Wellness tokens, then the challenges: one is running, and the reminder waits for the dialog.
        until { HLBaseWebViewActivity.hasCalledChallengesApi }
        // assertSame shows that no newer permission request replaced the push one, and no alarm
        // exists before the dialog is answered.
        assertSame(push, shadowOf(activity).lastRequestedPermission)
        assertNull(alarms.peekNextScheduledAlarm())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The result carries the permission names and grant codes in the extras a permission
        // dialog returns, so the activity sees POST_NOTIFICATIONS as granted.
        shadowOf(activity).receiveResult(pushDialog, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", push.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_GRANTED)))

        // The site's reminder: tomorrow at 9:00; when due it is posted and opens the challenges page.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertDue(alarm, 1, 9)
        // fireAlarm sends the alarm's pending intent, and idling the main looper lets the
        // resulting broadcast post the notification.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless exactly one notification was posted.
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals("Keep it up!", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // savedIntent is the intent inside the notification's PendingIntent, checked for the
        // screen and page it opens.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainWebViewActivity::class.java.name, tap.component!!.className)
        assertEquals(backend.origin() + "/pages/wellness/challenges", tap.getStringExtra("msg-url"))
    }

    @Test
    fun trackerBroadcastSchedulesTheSiteTrackerReminder() {
        // Notifications are granted up front, so this test needs no permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = SignedInPortal(backend, "Ixravio General Hospital").open()

        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("trackerNotification"))
        // LocalBroadcastManager delivers on the main looper, so idling it runs the receiver before
        // the alarm is read.
        shadowOf(Looper.getMainLooper()).idle()

        val alarm = alarms.peekNextScheduledAlarm()!!
        // Due seven days from today at 18:00, opening the health trackers page.
        assertDue(alarm, 7, 18)
        assertEquals(backend.origin() + "/pages/wellness/health_trackers",
            shadowOf(alarm.operation).savedIntent.getStringExtra(LocalNotificationReceiver.EXTRA_URL))
    }

    @Test
    fun signInFailureSnackbarsHomeActionRestartsTheApp() {
        // A site without a realm signs in on the portal page itself.
        val activity = SignedInPortal(backend, "Ixravio Family Practice").open()
        // Idling lets the failed sign-in show its snackbar before the text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.unable_to_login_message),
            activity.findViewById<TextView>(R.id.snackbar_text).text.toString())
        val home = activity.findViewById<TextView>(R.id.snackbar_action)
        assertEquals("Home", home.text.toString())

        home.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        assertEquals(QuickStartViewActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aTokensReplyWithoutTokensGivesNoTokens() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("{\"tokens\": null}"))
            // The call is built against the mock server and executed synchronously. The callback
            // is then invoked directly, so no network thread or looper is involved.
            val call = RetrofitClient.getRetrofitInstance(server.url("/").toString(), emptyMap())
                .create(WellnessTokenServiceApi::class.java).getWellnessSessionTokens()
            val received = mutableListOf<Map<String, String>>()
            val callback = WellnessTokenServiceCallback()
            callback.listener = object : WellnessTokenServiceListener {
                override fun onSessionTokensApiCallSuccess(webServicesTokens: HashMap<String, String>) { received += webServicesTokens }
                override fun onChallengesApiCallSuccess(challengeIsRunning: Boolean) {}
                override fun onPHAApiCallSuccess(phaIsIncomplete: Boolean) {}
            }

            callback.onResponse(call, call.execute())

            // A null tokens field still reaches the listener exactly once, as an empty map rather
            // than null.
            assertEquals(listOf(emptyMap<String, String>()), received)
            // The callback also sets this static flag, which setUp clears before each test.
            assertTrue(HLBaseWebViewActivity.hasCalledWellnessSessionTokensApi)
        }
    }

    /**
     * Checks only the day of year, hour and minute, both read in the default time zone. For
     * example, with days 1 and hour 9, an alarm checked on day 100 must fall on day 101 at 9:00.
     * The year and seconds are not compared.
     */
    private fun assertDue(alarm: ScheduledAlarm, days: Int, hour: Int) {
        val expected = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }
        val due = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR))
        assertEquals(hour, due.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, due.get(Calendar.MINUTE))
    }
}
