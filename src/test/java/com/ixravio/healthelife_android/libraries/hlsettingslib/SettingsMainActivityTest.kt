/*
 * Builds a settings screen through SettingsBuilder with a category, a biometric switch, a license
 * row and a manage-notifications row. It launches SettingsMainActivity with the builder's intent,
 * then checks each row's text and what tapping it does. rows reads the list from the activity's
 * view tree and expects the content to be a ScrollView around one ViewGroup of TextView rows.
 */
package com.ixravio.healthelife_android.libraries.hlsettingslib

import android.app.Activity
import android.provider.Settings
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore.Companion.AUTH_PREF
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricStateHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsMainActivityTest {

    @Test
    fun rowsFromTheBuilderShowTheirValuesAndActOnTaps() {
        val app = RuntimeEnvironment.getApplication()
        val builder = SettingsBuilder(app).apply {
            addCategory("sign_in", null, "Sign-in")
            addSwitchPreference("With your fingerprint", "Biometric sign-in", "sign_in",
                BiometricStateHelper.userHasTriggeredBiometricSwitch(app, "realm-1"), true)
            addLicenseAgreement("The terms of use.", "License agreement", "sign_in")
            addManageNotificationsPreference("In your device settings", "Manage notifications", "sign_in")
        }
        val settings = Robolectric.buildActivity(SettingsMainActivity::class.java, builder.createSettingsIntent()).setup().get()

        val rows = settings.rows()
        // A row with a summary shows its title and summary in one TextView joined by a newline;
        // the category row shows only its title.
        assertEquals(listOf("Sign-in", "Biometric sign-in\nWith your fingerprint", "License agreement",
            "Manage notifications\nIn your device settings"), rows.map { it.text.toString() })
        val switch = rows[1] as SwitchCompat
        assertTrue(switch.isChecked)
        switch.performClick()
        // Tapping the checked switch turns it off, and the realm's preference is written as
        // DISABLED.
        assertEquals(AUTH_PREF.DISABLED, BiometricCryptoStore.getAuthPref(app, "realm-1"))

        rows[2].performClick()
        // The license row opens an AlertDialog whose message is the text passed to
        // addLicenseAgreement.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("The terms of use.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        rows[3].performClick()
        val started = shadowOf(settings).nextStartedActivity
        // The notifications row opens the system's notification settings for this app's package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals(app.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    /** The rows of the settings list, top to bottom. */
    private fun Activity.rows(): List<TextView> {
        // Any change to this nesting or to the row types makes these casts throw
        // ClassCastException.
        val list = (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0) as ViewGroup
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }
}
