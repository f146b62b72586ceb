/*
 * Keeps 32-byte keys under 32-hex-digit ids in private SharedPreferences, each sealed with AES-GCM
 * under an AES-256 key held in Android Keystore. store creates the wrapping key on first use and
 * writes a versioned Base64 record; read reverses it, binding the id as authenticated data so a
 * record copied under another id fails to decrypt. The native entries take the application context
 * from SDLActivity. All public methods synchronize on the class, so store's read-then-write
 * happens as one step within this process, and every failure becomes null or false.
 */
package com.zalletor.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.libsdl.app.SDLActivity;

public final class PackKeyStore {
    private static final String PREFS = "zalletor_pack_keys";
    private static final String ALIAS = "zalletor.asset.wrap.v1";

    private PackKeyStore() {}

    /**
     * Only exactly 32 lowercase hex digits pass; uppercase ids are rejected.
     */
    private static boolean valid(String keyId) {
        return keyId != null && keyId.matches("[0-9a-f]{32}");
    }

    private static byte[] aad(String keyId) {
        return ("ZalleTor.packkey.v1/" + keyId)
            .getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * With create false, read returns null when nothing was ever stored instead of generating a
     * key.
     */
    private static SecretKey wrappingKey(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        if (!create) return null;

        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    /**
     * Null when no activity context exists; callers turn that into null or false.
     */
    private static Context context() {
        Context current = SDLActivity.getContext();
        return current == null ? null : current.getApplicationContext();
    }

    public static byte[] readNative(String keyId) {
        return read(context(), keyId);
    }

    public static boolean storeNative(String keyId, byte[] key) {
        return store(context(), keyId, key);
    }

    public static boolean removeNative(String keyId) {
        return remove(context(), keyId);
    }

    public static synchronized byte[] read(Context context, String keyId) {
        if (context == null || !valid(keyId)) return null;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String encoded = prefs.getString(keyId, null);
            // A record is 61 bytes, which Base64 encodes to 84 chars; the 128 cap rejects
            // oversized entries before decoding.
            if (encoded == null || encoded.length() > 128) return null;
            byte[] record = Base64.decode(encoded, Base64.NO_WRAP);
            // Kayıt: sürüm baytı, 12 baytlık IV, 48 baytlık şifreli metin ve etiket.
            if (record.length != 1 + 12 + 48 || record[0] != 1) return null;
            SecretKey wrapping = wrappingKey(false);
            if (wrapping == null) return null;

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is record bytes 1..12 and the tag is 128 bits, so 48 sealed bytes are 32 key
            // bytes plus a 16-byte tag.
            cipher.init(
                Cipher.DECRYPT_MODE,
                wrapping,
                new GCMParameterSpec(128, record, 1, 12));
            cipher.updateAAD(aad(keyId));
            // A tag or id mismatch makes doFinal throw, which the catch turns into null.
            byte[] plain = cipher.doFinal(record, 13, record.length - 13);
            if (plain.length == 32) return plain;
            Arrays.fill(plain, (byte) 0);
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized boolean store(Context context, String keyId, byte[] key) {
        if (context == null || !valid(keyId) || key == null || key.length != 32)
            return false;
        // A readable existing record is never overwritten: true only if it already holds the same
        // key, false otherwise; a record that cannot be read is replaced.
        byte[] existing = read(context, keyId);
        if (existing != null) {
            boolean same = MessageDigest.isEqual(existing, key);
            Arrays.fill(existing, (byte) 0);
            return same;
        }
        try {
            SecretKey wrapping = wrappingKey(true);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, wrapping);
            cipher.updateAAD(aad(keyId));
            byte[] iv = cipher.getIV();
            if (iv.length != 12) return false;
            byte[] sealed = cipher.doFinal(key);
            if (sealed.length != 48) return false;

            byte[] record = new byte[1 + iv.length + sealed.length];
            record[0] = 1;
            System.arraycopy(iv, 0, record, 1, iv.length);
            System.arraycopy(sealed, 0, record, 13, sealed.length);
            // commit writes synchronously and its result is returned.
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(keyId, Base64.encodeToString(record, Base64.NO_WRAP))
                .commit();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes only the stored record; the keystore wrapping key stays.
     */
    public static synchronized boolean remove(Context context, String keyId) {
        return context != null && valid(keyId) &&
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(keyId)
                .commit();
    }
}
