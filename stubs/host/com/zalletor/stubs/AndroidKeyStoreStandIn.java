/*
 * Stand-in for the device's Android keystore, which Robolectric lacks: a security provider named
 * "AndroidKeyStore" with a KeyStore (load, containsAlias, getKey, getCertificate, deleteEntry), a
 * KeyGenerator "AES" and a KeyPairGenerator "EC" initialised with a KeyGenParameterSpec. Keys are
 * made by the JDK and kept by alias in memory for the life of the process; a key pair's
 * certificate carries only its public key. As a Robolectric lifecycle plugin (registered in
 * META-INF/services beside robolectric.properties) it installs itself before the application is
 * created, as the platform does, for the start and every test.
 */
package com.zalletor.stubs;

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
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class AndroidKeyStoreStandIn extends Provider implements TestEnvironmentLifecyclePlugin {
    private static final String NAME = "AndroidKeyStore";
    /** A SecretKey or a KeyPair per alias. */
    private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Android keystore stand-in");
        String prefix = AndroidKeyStoreStandIn.class.getName();
        put("KeyStore." + NAME, prefix + "$Store");
        put("KeyGenerator.AES", prefix + "$Aes");
        put("KeyPairGenerator.EC", prefix + "$Ec");
    }

    @Override
    public void onSetupApplicationState() {
        if (!(Security.getProvider(NAME) instanceof AndroidKeyStoreStandIn)) {
            Security.removeProvider(NAME);
            Security.addProvider(this);
        }
    }

    private static KeyGenParameterSpec spec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec spec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        return spec;
    }

    public static final class Aes extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Ec extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) {return ENTRIES.containsKey(alias);}
        @Override public void engineDeleteEntry(String alias) {ENTRIES.remove(alias);}
        @Override public Key engineGetKey(String alias, char[] password) {
            Object entry = ENTRIES.get(alias);
            return entry instanceof KeyPair pair ? pair.getPrivate() : (Key) entry;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            if (!(ENTRIES.get(alias) instanceof KeyPair pair)) return null;
            return new Certificate("X.509") {
                @Override public byte[] getEncoded() {throw new UnsupportedOperationException();}
                @Override public void verify(PublicKey key) {throw new UnsupportedOperationException();}
                @Override public void verify(PublicKey key, String provider) {throw new UnsupportedOperationException();}
                @Override public String toString() {return "stand-in certificate for " + alias;}
                @Override public PublicKey getPublicKey() {return pair.getPublic();}
            };
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            throw new UnsupportedOperationException();
        }
        @Override public Enumeration<String> engineAliases() {throw new UnsupportedOperationException();}
        @Override public int engineSize() {throw new UnsupportedOperationException();}
        @Override public boolean engineIsKeyEntry(String alias) {throw new UnsupportedOperationException();}
        @Override public boolean engineIsCertificateEntry(String alias) {throw new UnsupportedOperationException();}
        @Override public Date engineGetCreationDate(String alias) {throw new UnsupportedOperationException();}
        @Override public String engineGetCertificateAlias(Certificate cert) {throw new UnsupportedOperationException();}
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
