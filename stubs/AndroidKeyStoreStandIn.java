/*
 * A stand-in for the device's keystore, which Robolectric does not have: a JCA provider named
 * "AndroidKeyStore" with what CoreHost uses of it (KeyStore load, getKey, getCertificate,
 * containsAlias and deleteEntry; KeyGenerator "AES" and KeyPairGenerator "RSA" taking a
 * KeyGenParameterSpec). Keys are made by the JDK's own providers and kept in memory for the
 * process; nothing here asks for the user or is backed by hardware. The start and the tests
 * install it before the app runs, as a device has its keystore:
 *
 *     java.security.Security.addProvider(new AndroidKeyStoreStandIn());
 */

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider {
    /** The keys by alias, with the certificate of a key pair's public half. */
    static final Map<String, Key> keys = new ConcurrentHashMap<>();
    static final Map<String, Certificate> certificates = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "a stand-in for the device's keystore");
        putService(new Made(this, "KeyStore", "AndroidKeyStore", Store.class, Store::new));
        putService(new Made(this, "KeyGenerator", "AES", Secret.class, Secret::new));
        putService(new Made(this, "KeyPairGenerator", "RSA", Pair.class, Pair::new));
    }

    private static final class Made extends Service {
        private final java.util.function.Supplier<Object> make;

        Made(Provider provider, String type, String algorithm, Class<?> made,
                java.util.function.Supplier<Object> make) {
            super(provider, type, algorithm, made.getName(), null, null);
            this.make = make;
        }

        @Override public Object newInstance(Object parameter) {
            return make.get();
        }
    }

    /** A key's alias and size from the spec the app hands in. */
    private static KeyGenParameterSpec spec(AlgorithmParameterSpec given) throws InvalidAlgorithmParameterException {
        if (!(given instanceof KeyGenParameterSpec spec)) {
            throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is wanted");
        }
        return spec;
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate one = certificates.get(alias);
            return one == null ? null : new Certificate[]{one};
        }
        @Override public Certificate engineGetCertificate(String alias) { return certificates.get(alias); }
        /**
         * Always null here, where the device keystore gives the date an entry was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            keys.put(alias, key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        /**
         * Entries set here are never found by containsAlias, isCertificateEntry or aliases, which
         * look only at keys; the device keystore counts certificate entries in all three.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { certificates.put(alias, cert); }
        @Override public void engineDeleteEntry(String alias) {
            keys.remove(alias);
            certificates.remove(alias);
        }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Does nothing here, where the device keystore refuses to be stored to a stream.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class Secret extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) {}
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {}

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                // Only the spec's size and alias are used, so the key works for any purpose, with
                // no user authentication, unlike the device keystore, which enforces the spec.
                aes.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = aes.generateKey();
                keys.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Pair extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) {}
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = rsa.generateKeyPair();
                keys.put(spec.getKeystoreAlias(), pair.getPrivate());
                certificates.put(spec.getKeystoreAlias(), new Holding(pair.getPublic()));
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** What the keystore answers for a key pair's certificate: only its public key is read. */
    static final class Holding extends Certificate {
        private final PublicKey key;

        Holding(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        /**
         * Accepts any key here, where a real certificate checks its signature.
         */
        @Override public void verify(PublicKey key) {}
        @Override public void verify(PublicKey key, String sigProvider) {}
        @Override public String toString() { return "a stand-in certificate of " + key.getAlgorithm(); }
        @Override public PublicKey getPublicKey() { return key; }
    }
}
