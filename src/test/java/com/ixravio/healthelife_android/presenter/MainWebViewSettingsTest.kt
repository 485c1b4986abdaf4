/*
 * Tests that the main web view opens the settings library when the local broadcast
 * "startSettingLibrary" arrives, and that its rows act on the selected realm. The test selects a
 * realm, sets the quick-start biometric flag and fakes a secure device with one fingerprint. It
 * then launches the main web view with the extras that HealtheLifeUtil passes and sends the
 * broadcast. Settings is built from the intent the web view started, while the portal goes through
 * pause and stop as it would under a covering activity. The test checks the row labels, switches
 * biometric sign-in on for the realm and follows the notifications row into the system settings,
 * then brings the portal back.
 */
package com.ixravio.healthelife_android.presenter

import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore.Companion.AUTH_PREF
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlsettingslib.SettingsMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class MainWebViewSettingsTest {

    @Test
    fun settingsOpenFromTheWebViewAndSwitchTheRealmsBiometricSignIn() {
        val app = RuntimeEnvironment.getApplication()
        // A site with biometric sign-in, on a device with a secure lock screen and a fingerprint.
        HLSharePreference.setSelectedSiteRealmId("realm-1", app)
        HLSharePreference.setQSBiometricEnabledBoolean(true, app)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
        // The extras HealtheLifeUtil.startMainWebViewService passes.
        val launch = Intent(app, MainWebViewActivity::class.java)
            .putExtra("HL_WEB_VIEW_URL", "https://portal.example/")
            .putExtra("ApplicationID", BuildConfig.APPLICATION_ID)
            .putExtra("VersionName", "1.0")
            .putExtra("is_master_site", false)
            .putExtra("isWellnessApp", BuildConfig.IS_WELLNESS_APP)
            .putExtra("IS_TRACKERS_ENABLED", BuildConfig.IS_WELLNESS_APP)
            .putExtra("notificationRegisterHost", "https://portal.example/")
            .putExtra("webViewShowsBiometricDialog", false)
            .putExtra("isApplinkPresent", false)
        // setup takes the activity through resume, so its broadcast receivers are registered
        // before the broadcast is sent.
        val portal = Robolectric.buildActivity(MainWebViewActivity::class.java, launch).setup()
        val webView = portal.get()
        // This clears anything the launch started, so the next started activity is the settings
        // screen.
        shadowOf(webView).clearNextStartedActivities()

        LocalBroadcastManager.getInstance(webView).sendBroadcast(Intent("startSettingLibrary"))
        // LocalBroadcastManager delivers through the main looper, so the receiver runs only on
        // idle.
        shadowOf(Looper.getMainLooper()).idle()
        // Settings covers the portal, which stops until settings is closed.
        portal.pause()
        val settings = Robolectric.buildActivity(SettingsMainActivity::class.java, shadowOf(webView).nextStartedActivity)
            .setup().get()
        portal.stop()

        // The casts rely on the content view holding a ScrollView that wraps one group of rows.
        // Any other layout fails here.
        val list = (settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0) as ViewGroup
        val rows = (0 until list.childCount).map { list.getChildAt(it) as TextView }
        // Only each row's first line is compared, so any text on later lines is ignored.
        assertEquals(listOf("Sign-in", "Biometric sign-in", "Notifications", "Manage notifications"),
            rows.map { it.text.lines().first() })
        val biometricSwitch = rows[1] as SwitchCompat
        // The switch starts off because no auth preference has been stored for this realm.
        assertFalse(biometricSwitch.isChecked)
        biometricSwitch.performClick()
        // Clicking the switch stores FP_ENABLED under the selected realm id.
        assertEquals(AUTH_PREF.FP_ENABLED, BiometricCryptoStore.getAuthPref(app, "realm-1"))

        rows[3].performClick()
        val started = shadowOf(settings).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals(app.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        settings.finish()
        // Closing settings brings the portal back through restart, start and resume, in that
        // order.
        portal.restart().start().resume()
    }
}
