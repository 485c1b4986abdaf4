/*
 * Lets a dialog fragment protect a string with a fingerprint-gated AES/CBC key held in the Android
 * keystore, and read that string back later. Each start method runs a chain of setup steps: key
 * generator, key store, key generation (encryption only), cipher, cipher init, then fingerprint
 * listening. The first step that returns false stops the chain, and a setup failure is reported.
 * When the fingerprint is accepted, the authenticated cipher either encrypts tempValue and saves
 * the ciphertext, IV and auth preference through BiometricCryptoStore, or decrypts the stored
 * ciphertext. operationMode and tempValue are set by the start methods and read later by the
 * callbacks, and results reach the parent dialog through BiometricCryptographicOperatorCallback.
 */
package com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.fragment.app.DialogFragment
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidParameterSpecException
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

/**
 * FingerprintManager, its callbacks and KeyGenParameterSpec need API 23, so the whole class is
 * gated on it.
 */
@RequiresApi(Build.VERSION_CODES.M)
internal class BiometricCryptoOperator(private val parentDialog: DialogFragment, private var key: String) : FingerprintManager.AuthenticationCallback() {
    internal lateinit var cipher: Cipher
    internal lateinit var cryptoObject: FingerprintManager.CryptoObject
    /**
     * Holds the plaintext waiting to be encrypted, or the plaintext produced by decryption. It is
     * blanked by stopListening and after every tryEncrypt attempt.
     */
    private lateinit var tempValue: String
    internal lateinit var fingerprintManager: FingerprintManager
    internal lateinit var keyGenerator: KeyGenerator
    internal lateinit var keyStore: KeyStore
    /**
     * Chooses the setup chain and what onAuthenticationSucceeded does with the cipher. Each start
     * method overwrites it before any other step runs.
     */
    private var operationMode = Cipher.ENCRYPT_MODE
    /**
     * startListening replaces this with a new signal on every call, so a cancel from an earlier
     * session does not carry into the next one.
     */
    internal var cancelSignal = CancellationSignal()
    /**
     * The cast runs at construction, so a parentDialog that does not implement the callback
     * interface throws a ClassCastException right away.
     */
    private var callback = parentDialog as BiometricCryptographicOperatorCallback

    internal fun createCipher(): Boolean {
        return try {
            // The transformation must match the block mode and padding the key was generated with
            // in generateKey. If they differ, the key cannot be used to initialise this cipher.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES+"/"+
                                        KeyProperties.BLOCK_MODE_CBC+"/"+
                                        KeyProperties.ENCRYPTION_PADDING_PKCS7)
            true
        } catch (e: NoSuchAlgorithmException) {
            Log.e(BiometricCryptoOperator::class.java.simpleName, "Handled key creation exception: " + e.message)
            false
        } catch (e: NoSuchPaddingException) {
            Log.e(BiometricCryptoOperator::class.java.simpleName, "Handled key creation exception: " + e.message)
            false
        }
    }

    internal fun createKeyGenerator(): Boolean {
        return try { // AES key generator backed by the Android keystore
            // Only KeyStoreException is turned into false here. Any other exception from
            // getInstance passes to the caller.
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            true
        } catch (e: KeyStoreException) {
            Log.e(BiometricCryptoOperator::class.java.simpleName, "Handled KeyGenerator creation exception: " + e.message)
            false
        }
    }

    internal fun createKeyStore(): Boolean {
        return try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            // The AndroidKeyStore must be loaded before it is queried. The null argument is used
            // because its entries are held by the system, not read from a stream.
            keyStore.load(null)
            true
        } catch (e: Exception) {
            // The listed keystore failures become false so the setup chain stops. Any other
            // exception is logged and rethrown.
            if (e is NoSuchAlgorithmException || e is NoSuchProviderException || e is CertificateException || e is KeyStoreException || e is IOException) {
                Log.e(BiometricCryptoOperator::class.java.simpleName, "Handled KeyStore creation exception: " + e.message)
                false
            } else {
                Log.e(BiometricCryptoOperator::class.java.simpleName, "Unhandled KeyStore creation exception: " + e.message)
                throw e
            }
        }
    }

    internal fun generateKey(): Boolean {
        return try {
            // The alias is "HLSecure" followed by key, so a key of "pin" gives "HLSecurepin".
            // initCipher looks up the same alias, and startListening deletes it.
            val keySettingsBuilder = KeyGenParameterSpec
                                        .Builder("HLSecure$key", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                        // Require the user to authenticate with a fingerprint to authorize every use of the key
                                        .setUserAuthenticationRequired(true)

            // Invalidate the keys if the user has registered a new biometric credential, such as a new fingerprint
            keySettingsBuilder.setInvalidatedByBiometricEnrollment(true)

            // The generator must be initialised with the spec before generateKey. The new key goes
            // into the keystore under the alias and is not kept in this object.
            keyGenerator.init(keySettingsBuilder.build())
            keyGenerator.generateKey()
            true
        } catch (e: InvalidAlgorithmParameterException) {
            Log.e(BiometricCryptoOperator::class.java.simpleName, "Handled key creation exception: " + e.message)
            false
        } catch (e: IllegalBlockSizeException) {
            Log.e(BiometricCryptoOperator::class.java.simpleName, "Handled key creation exception: " + e.message)
            false
        }
    }

    internal fun grabCipherFromCrypto(result: FingerprintManager.AuthenticationResult): Cipher {
        // This returns the cipher that setupFinalObjects wrapped in the CryptoObject, now unlocked
        // by the fingerprint. The !! throws if the result carries no cipher.
        return result.cryptoObject.cipher!!
    }

    internal fun initCipher(): Boolean { // Initialise the cipher instantiated earlier with the stored key
        return try {
            // If the alias is missing or does not hold a secret key, the result is false and the
            // start method reports a setup failure.
            val secretKey = keyStore.getKey("HLSecure$key", null) as? SecretKey ?: return false
            // CBC decryption needs the same IV that encryption used, which tryEncrypt stored in
            // Base64 under this key.
            if (operationMode == Cipher.DECRYPT_MODE) {
                // If operation mode is decryption, use the stored initialization vector
                if (parentDialog.context!=null) {
                    val iv = Base64.decode(BiometricCryptoStore.getStoredIvParamsForKey(parentDialog.context!!, this.key), Base64.DEFAULT)
                    cipher.init(operationMode, secretKey, IvParameterSpec(iv))
                }
            } else cipher.init(operationMode, secretKey)
            true
        } catch (e: Exception) {
            // This check must come before the InvalidKeyException branch, because
            // KeyPermanentlyInvalidatedException is a subclass of it. Rethrowing lets
            // startListeningForDecryptionFingerprint report KEY_INVALIDATED_ERROR instead of a
            // plain setup failure.
            if (e is KeyPermanentlyInvalidatedException) {
                Log.e(BiometricCryptoOperator::class.java.simpleName, "Handling key invalidated exception: " + e.message)
                throw e
            } else if (e is KeyStoreException || e is InvalidAlgorithmParameterException || e is InvalidKeyException || e is NoSuchAlgorithmException || e is UnrecoverableKeyException || e is IllegalArgumentException) {
                Log.e(BiometricCryptoOperator::class.java.simpleName, "Handling cipher initialization exception: " + e.message)
                false
            } else {
                Log.e(BiometricCryptoOperator::class.java.simpleName, "Unhandled exception: " + e.message)
                throw e
            }
        }
    }

    /**
     * A cancel, such as the one stopListening causes, reports nothing. Lockout maps to
     * TOO_MANY_ATTEMPTS, and every other error code maps to FP_READ_CRITICAL_ERROR.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        // too many fail attempts (biometric locked)
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            callback.onBiometricFailure("TOO_MANY_ATTEMPTS")
        } else if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            callback.onBiometricFailure("FP_READ_CRITICAL_ERROR")
        }
    }

    /**
     * A fingerprint was read but not recognised. It is reported as a failure, and the help text is
     * not passed on.
     */
    override fun onAuthenticationFailed() {
        callback.onBiometricFailure("FP_READ_ERROR")
    }

    /**
     * Every help event is reported as FP_READ_WARN through the failure callback, and helpString is
     * dropped.
     */
    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
        callback.onBiometricFailure("FP_READ_WARN")
    }

    /**
     * On encryption success the callback gets an empty string. On decryption success it gets the
     * recovered plaintext.
     */
    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
        val resultCipher = grabCipherFromCrypto(result)
        if(operationMode == Cipher.ENCRYPT_MODE) {
            if (tryEncrypt(resultCipher)) callback.onBiometricSuccess("")
            else callback.onBiometricFailure("ENCRYPTION_FAILURE")
        } else {
            // tempValue holds the plaintext once tryDecrypt has set it; with no context tryDecrypt
            // returns false, as nothing was decrypted.
            if (tryDecrypt(resultCipher)) callback.onBiometricSuccess(tempValue)
            else callback.onBiometricFailure("DECRYPTION_FAILURE")
        }
    }

    internal fun setupFinalObjects() {
        // Wrapping the initialised cipher lets the system authorise that cipher's auth-bound key
        // once the fingerprint matches.
        cryptoObject = FingerprintManager.CryptoObject(cipher)
        // The dialog must be attached to an activity. With none, casting the null result to
        // FingerprintManager throws.
        fingerprintManager = parentDialog.activity?.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager

    }

    internal fun startListening(): Boolean {
        setupFinalObjects()
        cancelSignal = CancellationSignal()
        try {
            fingerprintManager.authenticate(cryptoObject, cancelSignal, 0, this, null)
        } catch (e: IllegalArgumentException) {
            Log.e(BiometricCryptoOperator::class.java.simpleName, "Handling listening exception: " + e.message)
            return false
        }
        catch(tokenClearException: IllegalStateException){
            // The alias entry is deleted. In encryption mode the full encryption setup then
            // restarts with the same tempValue, which generates a new key. In decryption mode the
            // stored ciphertext has no key left, so false is returned.
            keyStore.deleteEntry("HLSecure$key");
            if(operationMode!=Cipher.ENCRYPT_MODE){
                Log.e(BiometricCryptoOperator::class.java.simpleName, "User is in illegal state: " + tokenClearException.message)
                return false;
            } else startListeningForEncryptionFingerprint(tempValue); // Start from scratch
        }
        return true
    }

    /**
     * Decryption uses the existing alias, so no new key is generated. Any step that returns false
     * falls through to the setup failure report.
     */
    fun startListeningForDecryptionFingerprint() {
        operationMode = Cipher.DECRYPT_MODE
        try {
            if (createKeyGenerator()
                && createKeyStore()
                && createCipher()
                && initCipher()
                && startListening()
            ) { return@startListeningForDecryptionFingerprint }
            callback.onBiometricFailure("DECRYPTION_SETUP_FAILURE")
        } catch (e: KeyPermanentlyInvalidatedException) { // Invalidated keys
            callback.onBiometricFailure("KEY_INVALIDATED_ERROR")
        }
    }

    fun startListeningForEncryptionFingerprint(stringToEncrypt: String) {
        operationMode = Cipher.ENCRYPT_MODE
        // tempValue is set before setup so that tryEncrypt and the restart in startListening can
        // read the plaintext.
        tempValue = stringToEncrypt
        if (createKeyGenerator()
            && createKeyStore()
            && generateKey()
            && createCipher()
            && initCipher()
            && startListening()
        ) { return@startListeningForEncryptionFingerprint }
        callback.onBiometricFailure("ENCRYPTION_SETUP_FAILURE")
    }

    fun stopListening() {
        // Cancelling leads to onAuthenticationError with the canceled code, which reports nothing.
        // Any plaintext still waiting to be encrypted is dropped.
        cancelSignal.cancel()
        tempValue = ""
    }

    internal fun tryDecrypt(resultCipher: Cipher): Boolean {
        // With no context, nothing is decrypted and false is returned, which
        // onAuthenticationSucceeded reports as DECRYPTION_FAILURE.
        if(parentDialog.context!=null) {
            val storedValue =
                BiometricCryptoStore.getStoredValueForKey(parentDialog.context!!, key)
            try {
                // The stored Base64 ciphertext is decoded, decrypted, and turned into a String
                // with Kotlin's UTF-8 default. This matches toByteArray in tryEncrypt.
                tempValue =
                    String(resultCipher.doFinal(Base64.decode(storedValue, Base64.DEFAULT)))
            } catch (e: IllegalBlockSizeException) {
                Log.e(BiometricCryptoOperator::class.java.simpleName, "Handling decryption exception: " + e.message)
                return false
            } catch (e: BadPaddingException) {
                Log.e(BiometricCryptoOperator::class.java.simpleName, "Handling decryption exception: " + e.message)
                return false
            }
        } else return false

        return true
    }


    internal fun tryEncrypt(resultCipher: Cipher) : Boolean // Try to encrypt the string passed to the Biometric prompt
    {
        // A plaintext or key that is blank or unset returns false without encrypting, so
        // onAuthenticationSucceeded reports ENCRYPTION_FAILURE.
        if (this::tempValue.isInitialized && !tempValue.isBlank() && !key.isBlank()) {
            try {
                val resultValue = resultCipher.doFinal(tempValue.toByteArray())
                val ivParams: AlgorithmParameterSpec =
                    resultCipher.parameters.getParameterSpec(IvParameterSpec::class.java)
                if (parentDialog.activity != null) {
                    // The ciphertext, the IV and the FP_ENABLED preference are all saved under
                    // key. This has to happen before the finally block blanks key.
                    BiometricCryptoStore.saveKey(
                        parentDialog.activity!!,
                        key,
                        Base64.encodeToString(resultValue, Base64.DEFAULT)
                    )
                    BiometricCryptoStore.saveIvParamsForKey(
                        parentDialog.activity!!,
                        key,
                        Base64.encodeToString((ivParams as IvParameterSpec).iv, Base64.DEFAULT)
                    )
                    BiometricCryptoStore.saveAuthPref(
                        parentDialog.activity!!,
                        BiometricCryptoStore.Companion.AUTH_PREF.FP_ENABLED,
                        key
                    )
                } else return false
            }
            catch (enrollmentNeededException : IllegalStateException)
            {
                Log.e(this::class.java.simpleName, "Handling encryption exception: " + enrollmentNeededException.message)
                return false
            }
            catch (pad : AEADBadTagException){
                Log.e(this::class.java.simpleName, "Handling encryption exception: " + pad.message)
                return false
            }
            catch (pad : BadPaddingException){
                Log.e(this::class.java.simpleName, "Handling encryption exception: " + pad.message)
                return false
            }
            catch (ParamException : InvalidParameterSpecException)
            {
                Log.e(this::class.java.simpleName, "Handling encryption exception: " + ParamException.message)
                return false
            }catch (e : IllegalBlockSizeException){
                Log.e(this::class.java.simpleName, "Handling encryption exception: " + e.message)
                return false
            }
            catch (e: Exception) {
                Log.e(this::class.java.simpleName, "Unhandled encryption exception: " + e.message)
                throw e
            }
            finally {
                // This runs on every exit from the try, including success, so the plaintext does
                // not stay in memory. Because key is blanked too, later tryEncrypt calls on this
                // instance return false at the check above.
                tempValue = ""
                key =""
            }
        } else return false
        return true
    }


    /**
     * The parent dialog must implement this. Failures arrive as the code strings used in this
     * class, and successes as an empty string or the decrypted text.
     */
    internal interface BiometricCryptographicOperatorCallback {
        fun onBiometricFailure(errorType: String)
        fun onBiometricSuccess(result: String)
    }

    companion object
}
