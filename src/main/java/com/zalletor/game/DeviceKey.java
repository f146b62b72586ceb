/*
 * Keeps a single elliptic-curve key pair in the Android keystore under a fixed alias and returns
 * its public key and signatures as plain byte arrays. Every failure yields null. publicKeyNative
 * creates the pair on first use, while signNative only uses a pair that already exists. Both run
 * under one lock, so creation, signing and deletion do not interleave within the process.
 */
package com.zalletor.game;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

public final class DeviceKey
{
    private static final String STORE = "AndroidKeyStore";
    private static final String ALIAS = "zalletor_cihaz_v1";
    private static final Object LOCK = new Object();

    private DeviceKey()
    {
    }

    private static KeyStore open() throws Exception
    {
        KeyStore store = KeyStore.getInstance(STORE);
        // load(null) initialises the Android keystore; no stream or password is involved.
        store.load(null);
        return store;
    }

    private static void ensure(KeyStore store) throws Exception
    {
        // The pair is generated only once, and later calls reuse it.
        if (store.containsAlias(ALIAS))
            return;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", STORE);
        // The key is on curve secp256r1, limited to signing with SHA-256 digests, which matches
        // the SHA256withECDSA signer below.
        gen.initialize(new KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(
                new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build());
        gen.generateKeyPair();
    }

    public static byte[] publicKeyNative()
    {
        synchronized (LOCK)
        {
            try
            {
                KeyStore store = open();
                ensure(store);
                Certificate certificate = store.getCertificate(ALIAS);
                if (certificate == null)
                    return null;
                byte[] publicKey =
                    certificate.getPublicKey().getEncoded();
                // Only a 91-byte encoded P-256 public key is accepted.
                return publicKey != null && publicKey.length == 91
                    ? publicKey : null;
            }
            catch (Exception e)
            {
                return null;
            }
        }
    }

    public static byte[] signNative(byte[] payload)
    {
        // Payloads must be 1 to 4096 bytes long; anything else returns null before the keystore is
        // opened.
        if (payload == null || payload.length == 0
            || payload.length > 4096)
            return null;
        synchronized (LOCK)
        {
            try
            {
                KeyStore store = open();
                // ensure is not called here, so with no key present nothing is created and null is
                // returned.
                if (!store.containsAlias(ALIAS))
                    return null;
                byte[] result = null;
                try {
                    PrivateKey key = (PrivateKey)
                        store.getKey(ALIAS, null);
                    if (key != null) {
                        Signature sig = Signature.getInstance(
                            "SHA256withECDSA");
                        sig.initSign(key);
                        sig.update(payload);
                        result = raw(sig.sign());
                    }
                } catch (Exception ignored) { result = null; }
                // Drop the key entry whenever no usable signature was produced.
                if (result == null)
                    store.deleteEntry(ALIAS);
                // After a deletion, the next publicKeyNative call generates a new pair, so the
                // public key changes.
                return result;
            }
            catch (Exception e)
            {
                return null;
            }
        }
    }

    /**
     * Converts a DER-encoded ECDSA signature into the raw 64-byte r||s form,
     * or returns null if the encoding is not as expected.
     */
    private static byte[] raw(byte[] value)
    {
        // The signature must start with tag 0x30 and a one-byte length equal to the remaining
        // bytes. The bounds 8 and 72 are two INTEGERs of 1 to 33 bytes each: 2+2*(2+1)=8 and
        // 2+2*(2+33)=72.
        if (value == null || value.length < 8
            || value.length > 72 || value[0] != 0x30
            || (value[1] & 0xFF) != value.length - 2)
            return null;
        byte[] out = new byte[64];
        int offset = 2;
        // The first pass reads r and the second reads s; each must be tag 0x02 followed by its
        // length.
        for (int part = 0; part < 2; part++)
        {
            if (offset + 2 > value.length
                || value[offset++] != 0x02)
                return null;
            int length = value[offset++] & 0xFF;
            if (length == 0 || length > 33
                || offset + length > value.length)
                return null;
            // A 33-byte integer must begin with a zero byte, which is dropped to leave 32 bytes.
            if (length == 33)
            {
                if (value[offset] != 0)
                    return null;
                offset++;
                length--;
            }
            // Each value is right-aligned in its 32-byte half. A 31-byte s is copied to offset
            // 32+32-31=33, which leaves out[32] as zero.
            System.arraycopy(value, offset, out,
                part * 32 + 32 - length, length);
            offset += length;
        }
        // Any bytes left after s make the whole input invalid.
        return offset == value.length ? out : null;
    }
}
