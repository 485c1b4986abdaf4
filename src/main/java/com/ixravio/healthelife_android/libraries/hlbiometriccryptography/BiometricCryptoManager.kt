package com.ixravio.healthelife_android.libraries.hlbiometriccryptography

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.ui.BiometricDialog
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricStateHelper

import javax.crypto.Cipher

/**
 * Biometric Cryptography manager class.  Handles Biometric interactions through
 * dialogs to enable encryption and decryption.
 *
 * Key usage should be consistent and helps to identify a keystore alias.
 *
 */
class BiometricCryptoManager constructor(var activity: AppCompatActivity) : BiometricDialog.BiometricCryptographicDialogCallback {

    private val dialogTag = "BioDialog"
    internal lateinit var key: String
    internal var mode = Cipher.ENCRYPT_MODE    // encrypt (default) or decrypt; each dialog sets its own mode
    internal lateinit var dialogFragment: BiometricDialog
    internal lateinit var managerCallback: BiometricCryptographicResult

    /**
     * This interface is for decrypt result providers' callbacks.
     */
    interface BiometricCryptographicResult {
        /**
         * The default empty body lets implementers skip overriding it.
         */
        fun cryptoResultCallback(result: String, failed: Boolean) {}
    }

    /**
     * This function will display the encryption dialog.
     *
     * @param key - This is required for identifying the keystore alias. You should use the same key for regular cryptography actions and this will keep it consistent.
     * @param plainValue - plain text value that will be encrypted
     */
    fun showBiometricEncryptDialog(key: String, plainValue: String) {
        // Refuse to stack a second dialog while one is still showing, so only one dialog ever
        // holds the prompt at a time.
        if (::dialogFragment.isInitialized && dialogFragment.isVisible)
            return
        mode = Cipher.ENCRYPT_MODE
        // The activity must implement BiometricCryptographicResult; otherwise this cast throws
        // ClassCastException.
        managerCallback = activity as BiometricCryptographicResult

        // validate that the key has not gone stale
        BiometricStateHelper.resetUserBiometricStateAndReturnStateChange(activity.applicationContext, key)

        this.key = key
        // Offer encryption only on hardware that supports it, and only while the user has made no
        // biometric choice for this key yet.
        if (BiometricStateHelper.deviceHasHardware(activity.applicationContext) &&
                !BiometricStateHelper.userHasSelectedABiometricAuthPreference(activity.applicationContext, key)) {
            dialogFragment = BiometricDialog.createEncryptionInstance(key, plainValue, this)
            dialogFragment.show(activity.supportFragmentManager, dialogTag)
        }
    }

    /**
     * This function will display the decryption dialog.
     *
     * @param key - This is required for identifying the key. You should use the same key for regular cryptography actions and this will keep it consistent.
     */
    fun showBiometricUnlockDialogForString(key: String) {
        if (::dialogFragment.isInitialized && dialogFragment.isVisible)
            return
        mode = Cipher.DECRYPT_MODE
        managerCallback = activity as BiometricCryptographicResult
        this.key = key
        if (BiometricStateHelper.userHasEnabledBiometricAuth(activity.applicationContext, key)) {
            if (BiometricStateHelper.userCanUseBiometricAuth(activity.applicationContext, key)) {
                this.dialogFragment = BiometricDialog.createDecryptionInstance(key, this)
                this.dialogFragment.show(activity.supportFragmentManager, dialogTag)
                return
            }
        }

        // Reached when biometrics are not enabled or not usable for this key. The settings notice
        // appears only if the stored state has actually changed.
        if (BiometricStateHelper.resetUserBiometricStateAndReturnStateChange(activity.applicationContext, key)) {
            // stop the dialog from being shown again
            if (::dialogFragment.isInitialized) {
                dialogFragment.dismiss()
            }
            showUpdatedSettingsDialog()
        }
    }

    /**
     * Checks whether the biometric state has changed and, if the user has no stored
     * biometric preference any more, shows the updated settings dialog.
     */
    fun resetBiometricStateAndShowDialogIfNeeded(key: String) {
        if (BiometricStateHelper.resetUserBiometricStateAndReturnStateChange(activity.applicationContext, key)) {
            // The notice is shown only when the state change has left no stored preference for
            // this key.
            if (!BiometricStateHelper.userHasSelectedABiometricAuthPreference(activity.applicationContext, key)) {
                showUpdatedSettingsDialog()
            }
        }
    }

    /**
     * Decrypt requests will echo through this callback.  Errors in authentication
     * will generate a failure callback.  You can check the reason for the failure to check for
     * invalid biometric states.
     */
    override fun onFailure(reason: String) {
        // Reasons other than these two show no dialog, but the reset and callback below still run.
        if (reason == "TOO_MANY_ATTEMPTS") {
            showTooManyAttemptsDialog()
        } else if (reason == "KEY_INVALIDATED_ERROR") {
            showUpdatedSettingsDialog()
        }

        // set the auth preference back to not set and reset the biometric state
        BiometricCryptoStore.Companion.AUTH_PREF.NOT_SET.let { BiometricCryptoStore.saveAuthPref(activity, it, key) }
        BiometricStateHelper.resetUserBiometricStateAndReturnStateChange(activity, key)

        // On failure the reason string is passed as the result with failed set to true. This
        // happens after the dialogs and resets above, for every reason.
        managerCallback.cryptoResultCallback(reason, true)
    }

    override fun onSuccess(result: String) {
        managerCallback.cryptoResultCallback(result, false)
    }

    protected fun showTooManyAttemptsDialog() {
        // Encrypt mode shows only a toast; any other mode shows a blocking alert.
        if (mode == Cipher.ENCRYPT_MODE) {
            Toast.makeText(activity, R.string.FINGERPRINT_FAILURE_TOAST_MESSAGE, Toast.LENGTH_LONG).show()
        } else {
            val builder = AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(R.string.FINGERPRINT_TOO_MANY_ATTEMPTS_TITLE)
                    .setMessage(R.string.FINGERPRINT_TOO_MANY_ATTEMPTS_FAILURE_TOAST_MESSAGE)
                    .setPositiveButton(R.string.OK) { dialog, which -> onTooManyAttemptsDismissed(dialog, which) }

            builder.create().show()
        }
    }

    protected fun showUpdatedSettingsDialog() {
        // Not cancelable, so the user has to acknowledge the change with OK.
        val builder = AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.UPDATED_BIOMETRIC_SETTINGS_TITLE)
                .setMessage(R.string.UPDATED_BIOMETRIC_SETTINGS)
                .setPositiveButton(R.string.OK) { dialog, which -> onUpdatedSettingsDismissed(dialog, which) }

        builder.create().show()
    }

    private fun onTooManyAttemptsDismissed(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun onUpdatedSettingsDismissed(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
