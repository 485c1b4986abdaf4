/*
 * Stands in for the device's Android keystore: the "AndroidKeyStore" JCA provider that a phone has
 * and Robolectric lacks. Keys live in memory, AES keys are made from a KeyGenParameterSpec, and
 * AES/CBC/PKCS7Padding ciphers use them (run by the JDK's PKCS5Padding, the same padding for AES).
 * As on a device, the cipher is also offered ahead of the other providers, for keystore keys only
 * (Android's "AndroidKeyStoreBCWorkaround"), so that Bouncy Castle never tries them first.
 * Like the real keystore, keys never show their bytes, and a key made with
 * setInvalidatedByBiometricEnrollment(true) refuses cipher init with
 * KeyPermanentlyInvalidatedException once a new fingerprint is enrolled (enrollNewFingerprint()).
 */
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registers an in-memory "AndroidKeyStore" provider for key storage and AES key generation, plus a
 * second provider placed first in the provider list, whose AES/CBC/PKCS7Padding cipher accepts
 * only KeystoreKey instances. Generated keys go into the static KEYS map: install() empties it,
 * the Store reads from and deletes from it, and enrollNewFingerprint() marks its keys invalid. The
 * cipher checks that mark and then hands the work to a JDK AES/CBC/PKCS5Padding cipher.
 */
public final class FakeAndroidKeyStore extends Provider {
    private static final Map<String, KeystoreKey> KEYS = new ConcurrentHashMap<>();

    private FakeAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Registers a fresh, empty keystore; tests and the run call this first. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("AndroidKeyStoreBCWorkaround");
        KEYS.clear();
        Security.addProvider(new FakeAndroidKeyStore());
        Provider ciphers = new Provider("AndroidKeyStoreBCWorkaround", "1.0", "Ciphers for AndroidKeyStore keys") { };
        ciphers.put("Cipher.AES/CBC/PKCS7Padding", AesCbc.class.getName());
        ciphers.put("Cipher.AES/CBC/PKCS7Padding SupportedKeyClasses", KeystoreKey.class.getName());
        Security.insertProviderAt(ciphers, 1);
    }

    /** A new fingerprint was enrolled on the device: keys bound to the enrolment stop working. */
    public static void enrollNewFingerprint() {
        for (KeystoreKey key : KEYS.values()) key.invalidated |= key.invalidatedByEnrollment;
    }

    /** A keystore key: usable only through this provider, its bytes stay inside. */
    static final class KeystoreKey implements SecretKey {
        final SecretKeySpec material;
        final boolean invalidatedByEnrollment;
        volatile boolean invalidated;

        KeystoreKey(SecretKeySpec material, boolean invalidatedByEnrollment) {
            this.material = material;
            this.invalidatedByEnrollment = invalidatedByEnrollment;
        }

        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }

        @Override protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }

        /**
         * Only the key size, alias and enrollment flag are read from the spec. Purposes, block
         * modes, paddings and user-authentication settings are ignored here, whereas the Android
         * keystore enforces them on each cipher init.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
            new SecureRandom().nextBytes(bytes);
            KeystoreKey key = new KeystoreKey(new SecretKeySpec(bytes, "AES"), spec.isInvalidatedByBiometricEnrollment());
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * This gives null, unlike the Android keystore, which reports when the entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /** AES/CBC/PKCS7Padding on keystore keys, done by the JDK's AES/CBC/PKCS5Padding. */
    public static final class AesCbc extends CipherSpi {
        private final Cipher jdk;

        public AesCbc() throws Exception { jdk = Cipher.getInstance("AES/CBC/PKCS5Padding"); }

        private static SecretKeySpec unwrap(Key key) throws InvalidKeyException {
            if (!(key instanceof KeystoreKey)) throw new InvalidKeyException("Not an AndroidKeyStore key");
            if (((KeystoreKey) key).invalidated) throw new KeyPermanentlyInvalidatedException();
            return ((KeystoreKey) key).material;
        }

        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return jdk.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return jdk.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return jdk.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return jdk.getParameters(); }

        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            jdk.init(opmode, unwrap(key), random);
        }

        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            // A caller-supplied IV is passed through for encryption too, whereas the Android
            // keystore by default rejects one on encrypt, because keys require randomized
            // encryption unless told otherwise.
            jdk.init(opmode, unwrap(key), params, random);
        }

        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, unwrap(key), params, random);
        }

        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return jdk.update(input, offset, len); }

        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) throws javax.crypto.ShortBufferException {
            return jdk.update(input, offset, len, output, outOffset);
        }

        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return jdk.doFinal(input, offset, len);
        }

        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return jdk.doFinal(input, offset, len, output, outOffset);
        }
    }
}
