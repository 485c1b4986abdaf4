package com.ixravio.healthelife_android.libraries.hlbiometriccryptography.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoOperator

/**
 * Fingerprint dialog.  While it shows, a [BiometricCryptoOperator] listens for a fingerprint that
 * either encrypts a value under the key or decrypts the value stored under it.
 *
 * A fingerprint that is not recognised only updates the status line, so the user can try again;
 * Cancel just closes the dialog.  Other results reach the [BiometricCryptographicDialogCallback].
 */
class BiometricDialog : DialogFragment(), BiometricCryptoOperator.BiometricCryptographicOperatorCallback {

    /**
     * key and callback are set only by the companion factories; reading either before that throws.
     */
    private lateinit var key: String
    private var plainValue: String? = null    // null = decrypt
    private lateinit var callback: BiometricCryptographicDialogCallback
    private lateinit var operator: BiometricCryptoOperator
    private lateinit var status: TextView

    /**
     * Receives the result of the dialog: the decrypted value (empty after an encryption) or the
     * failure reason.
     */
    interface BiometricCryptographicDialogCallback {
        fun onFailure(reason: String)
        fun onSuccess(result: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.biometric_dialog, container, false)
        // plainValue is already set by the factory, so the title matches the mode before anything
        // is shown.
        view.findViewById<TextView>(R.id.biometric_dialog_title)!!
                .setText(if (plainValue == null) R.string.BIOMETRIC_DECRYPT_TITLE else R.string.BIOMETRIC_ENCRYPT_TITLE)
        status = view.findViewById<TextView>(R.id.biometric_dialog_status)!!
        view.findViewById<View>(R.id.biometric_dialog_cancel)!!.setOnClickListener { dismiss() }
        // Created with the view; onResume and onPause use it, and the fragment lifecycle runs both
        // after onCreateView.
        operator = BiometricCryptoOperator(this, key)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Copied to a local so the null check smart-casts; a mutable property cannot be
        // smart-cast.
        val value = plainValue
        if (value == null) operator.startListeningForDecryptionFingerprint()
        else operator.startListeningForEncryptionFingerprint(value)
    }

    override fun onPause() {
        super.onPause()
        // Stops listening whenever the dialog leaves the foreground; onResume starts listening
        // again in the same mode.
        operator.stopListening()
    }

    override fun onBiometricSuccess(result: String) {
        dismiss()
        callback.onSuccess(result)
    }

    override fun onBiometricFailure(errorType: String) {
        // The two read results keep the dialog open for another try; any other error type closes
        // it and is passed on unchanged.
        when (errorType) {
            "FP_READ_ERROR" -> status.setText(R.string.BIOMETRIC_NOT_RECOGNIZED)
            "FP_READ_WARN" -> status.setText(R.string.BIOMETRIC_TRY_AGAIN)
            else -> {
                dismiss()
                callback.onFailure(errorType)
            }
        }
    }

    companion object {
        /**
         * A dialog that encrypts plainValue under the key with the user's fingerprint.
         */
        fun createEncryptionInstance(key: String, plainValue: String, callback: BiometricCryptographicDialogCallback): BiometricDialog {
            // Same setup as decryption plus plainValue, which switches both the title and the
            // listening mode to encryption.
            return createDecryptionInstance(key, callback).also { it.plainValue = plainValue }
        }

        /**
         * A dialog that decrypts the value stored under the key with the user's fingerprint.
         */
        fun createDecryptionInstance(key: String, callback: BiometricCryptographicDialogCallback): BiometricDialog {
            return BiometricDialog().also {
                it.key = key
                it.callback = callback
            }
        }
    }
}
