/*
 * Decides whether biometric unlock can be used for one key by combining device checks (fingerprint
 * hardware, enrolled fingerprints, a secure keyguard) with the preference and stored value kept by
 * BiometricCryptoStore. The user* queries read only stored state, the device* queries read only
 * system services, and userCanUseBiometricAuth joins both.
 * resetUserBiometricStateAndReturnStateChange uses these checks to drop credentials that no longer
 * fit the preference. The callback from userHasTriggeredBiometricSwitch writes the preference when
 * a switch is toggled.
 */
package com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils

import android.app.KeyguardManager
import android.content.Context
import android.webkit.ValueCallback

import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore.Companion.AUTH_PREF
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore.Companion.getAuthPref
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore.Companion.getStoredValueForKey
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore.Companion.saveAuthPref
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore.Companion.saveIvParamsForKey
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore.Companion.saveKey

class BiometricStateHelper {
    companion object {
        @JvmStatic
        fun deviceHasBiometricsEnrolled(context: Context): Boolean {
            val fpm = FingerprintManagerCompat.from(context)
            return fpm.hasEnrolledFingerprints()
        }

        @JvmStatic
        fun deviceHasBiometricsSetup(context: Context): Boolean {
            return deviceHasLockEnabled(context) && deviceHasBiometricsEnrolled(context)
        }

        @JvmStatic
        fun deviceHasHardware(context: Context): Boolean {
            val fpm = FingerprintManagerCompat.from(context)
            return fpm.isHardwareDetected
        }

        @JvmStatic
        fun deviceHasLockEnabled(context: Context): Boolean {
            val keyguard: KeyguardManager? = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            // Hardware is checked first, so a secure lock screen without fingerprint hardware
            // still yields false; a missing KeyguardManager also yields false.
            return deviceHasHardware(context) && (keyguard != null && keyguard.isKeyguardSecure)
        }

        @JvmStatic
        fun clearSavedCredentials(context:Context,keySavedUnder:String) {
            // Writing empty strings leaves entries that read back blank, so
            // userHasSecuredValueUnderKey returns false afterwards.
            saveIvParamsForKey(context, keySavedUnder, "")
            saveKey(context, keySavedUnder, "")
        }


        @JvmStatic
        fun resetUserBiometricStateAndReturnStateChange(context:Context,key:String): Boolean{
            // Taken before any change, so the result can tell whether the enabled state flipped.
            var hasAuth = userHasEnabledBiometricAuth(context,key)
            if (!userHasSelectedABiometricAuthPreference(context,key)) {
                clearSavedCredentials(context, key)
            } else if (userHasDisabledBiometricAuth(context, key)) {
                clearSavedCredentials(context, key)
            } else if (userHasEnabledBiometricAuth(context, key)) {
                // Only this branch can change the preference. For example, FP_ENABLED with a blank
                // stored value clears the credentials and resets the preference to NOT_SET, so
                // hasAuth (true) differs from the new state (false) and the method returns true.
                // Every other path returns false.
                if (!userCanUseBiometricAuth(context, key)) {
                    clearSavedCredentials(context, key)
                    saveAuthPref(context, AUTH_PREF.NOT_SET, key)
                }
            }
            return hasAuth != userHasEnabledBiometricAuth(context,key)
        }

        @JvmStatic
        fun userCanUseBiometricAuth(context:Context,keySavedUnder:String): Boolean{
            // All three checks must hold, and they run left to right, so the device is queried
            // only when both stored checks pass.
            return  userHasSecuredValueUnderKey(context,keySavedUnder) &&
                    userHasEnabledBiometricAuth(context,keySavedUnder) &&
                    deviceHasBiometricsSetup(context)
        }

        @JvmStatic
        fun userHasDisabledBiometricAuth(context:Context,key:String): Boolean{
            return getAuthPref(context,key) == AUTH_PREF.DISABLED
        }

        @JvmStatic
        fun userHasEnabledBiometricAuth(context:Context,key:String): Boolean{
            return getAuthPref(context,key) == AUTH_PREF.FP_ENABLED
        }

        @JvmStatic
        fun userHasSecuredValueUnderKey(context:Context,keySavedUnder:String): Boolean {
            // A value made only of whitespace counts as nothing stored.
            return getStoredValueForKey(context,keySavedUnder).isNotBlank()
        }

        @JvmStatic
        fun userHasSelectedABiometricAuthPreference(context:Context,key:String): Boolean {
            return getAuthPref(context,key) != AUTH_PREF.NOT_SET
        }

        @JvmStatic
        fun userHasTriggeredBiometricSwitch(context:Context,key:String):ValueCallback<Boolean> {
            // The callback holds context and key and writes FP_ENABLED for true or DISABLED for
            // false each time it is invoked; it never touches stored credentials.
            return ValueCallback {
                applyBiometricSwitch(context,key,it)
            }
        }

        private fun applyBiometricSwitch(context:Context,key:String,enabled:Boolean) {
            if (enabled) {
                saveAuthPref(context, AUTH_PREF.FP_ENABLED,key)
            } else {
                saveAuthPref(context,AUTH_PREF.DISABLED,key)
            }
        }
    }
}
