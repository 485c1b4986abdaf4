/*
 * Drives the Firebase messaging service and a signed-in portal against a stub backend. It checks
 * what reaches the backend, the stored preferences and the notification manager. Each test starts
 * with the notification permission granted and the registered flag cleared, and the backend is
 * stopped after every test. Checks that depend on the backend recording a request use until rather
 * than asserting straight away.
 */
package com.ixravio.healthelife_android.firebaseNotifications

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient
import com.ixravio.healthelife_android.presenter.MainWebViewActivity
import com.ixravio.healthelife_android.presenter.SignedInPortal
import com.ixravio.healthelife_android.presenter.SignedInPortal.Companion.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    /**
     * JUnit builds a new instance for each test method, so every test gets its own started
     * backend, and tearDown stops it.
     */
    private val backend = Backend.start()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The flag is set through the class rather than an instance, so a value left by an earlier
        // test would let the final until in the first test pass with no new registration.
        HLBaseWebViewClient.deviceRegisteredPushNotifications = false
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun newTokenIsStoredAndRegisteredWithThePortal() {
        // The portal a user has opened before.
        HLSharePreference.setBaseWebUrl(backend.url() + "portal/general", app)
        // Both the web URL and the registration host point at the backend, so the registration the
        // service sends lands where pushRegistrations can see it.
        HLSharePreference.setPushRegistrationHost(backend.url() + "portal/general", app)

        // The service is taken through its create lifecycle step before onNewToken is called on
        // it.
        Robolectric.buildService(HLFireBaseMessagingService::class.java).create().get().onNewToken("fcm-1")

        assertEquals("fcm-1", HLSharePreference.getFCMToken(app))
        until { backend.pushRegistrations().isNotEmpty() }
        // The until above guarantees at least one recorded registration, and single() fails if the
        // token was registered more than once.
        val registration = backend.pushRegistrations().single()
        assertEquals("fcm-1", registration["token"].asString)
        // baseUri carries only the host part of the stored registration host URL, without its port
        // or the portal/general path.
        assertEquals("127.0.0.1", registration["baseUri"].asString)
        assertEquals(BuildConfig.APPLICATION_ID, registration["appId"].asString)
        assertTrue(registration["consumerNotifications"].asBoolean)
        // Awaited on its own, since the flag may be set later than the moment the backend records
        // the request.
        until { HLBaseWebViewClient.deviceRegisteredPushNotifications }
    }

    @Test
    fun messageShowsOnTheAppChannelAndOpensItsUrlUnlessPushIsOffOrNotPermitted() {
        HLSharePreference.setBaseWebUrl(backend.url() + "portal/general", app)
        // The same service instance handles every message below, with a token already in place
        // from onNewToken.
        val service = Robolectric.buildService(HLFireBaseMessagingService::class.java).create().get()
        service.onNewToken("fcm-1")
        val message = RemoteMessage.Builder("app@fcm")
            .addData("title", "New test result").addData("body", "Your lab result is ready.")
            .addData("msg-url", "/pages/health_record/results").build()

        service.onMessageReceived(message)

        // single() also proves that exactly one notification was posted for the first message.
        val shown = shadowOf(notifications).allNotifications.single()
        assertNotNull(notifications.getNotificationChannel(shown.channelId))
        assertEquals(HLFireBaseMessagingService.HEALTHE_LIFE_NOTIFICATION_CHANNEL_ID, shown.channelId)
        assertEquals("New test result", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Your lab result is ready.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping it opens the main web view on the message's page.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainWebViewActivity::class.java.name, tap.component!!.className)
        val webView = Robolectric.buildActivity(MainWebViewActivity::class.java, tap).setup().get()
        // The relative msg-url is loaded against the backend's origin, not appended to the stored
        // portal/general base URL.
        assertEquals(backend.origin() + "/pages/health_record/results", shadowOf(webView.mWebView).lastLoadedUrl)
        // A second message keeps the first one's page.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("msg-url", "/pages/messaging/inbox").build())
        // Comparing as a set ignores posting order, and finding both URLs shows the second
        // notification did not overwrite the first one's intent extra.
        assertEquals(setOf("/pages/health_record/results", "/pages/messaging/inbox"),
            shadowOf(notifications).allNotifications.map { shadowOf(it.contentIntent).savedIntent.getStringExtra("msg-url") }.toSet())

        // Push switched off in the app, and then the permission denied, must each suppress a
        // message, so the count stays at the two posted earlier.
        HLSharePreference.setAllowPushNotificationBoolean(false, app)
        service.onMessageReceived(message)
        HLSharePreference.setAllowPushNotificationBoolean(true, app)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onMessageReceived(message)
        assertEquals(2, shadowOf(notifications).size())
    }

    @Test
    fun signedInPortalRegistersTheStoredTokenWhenConsumerNotificationsAreOn() {
        // This site turns the consumer notification service on.
        val portal = SignedInPortal(backend, "Ixravio General Hospital")
        // A token is stored directly, with no onNewToken call, so only the portal session can be
        // the source of this registration.
        HLSharePreference.setFCMToken("fcm-2", app)

        // Opening the portal and finding its session is the only step that can lead to the
        // registration checked below.
        portal.findSession(portal.open())

        until { backend.pushRegistrations().isNotEmpty() }
        assertEquals("fcm-2", backend.pushRegistrations().single()["token"].asString)
    }
}
