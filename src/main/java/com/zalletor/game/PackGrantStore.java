/*
 * Holds one delivery grant: 32 bytes followed by an 8-byte little-endian expiry, 40 bytes in all.
 * The current grant sits in a static array handed out only as copies, and is persisted in private
 * SharedPreferences, sealed with AES-GCM under an Android Keystore key as a version byte, 12-byte
 * IV and 56-byte ciphertext, then Base64. read prefers the memory copy and otherwise decrypts and
 * validates the record; store and storeBlob cache first, then persist. The native entry points
 * take the SDL context and leave reuse and renewal decisions to PackInstallationSession.
 */
package com.zalletor.game;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.zalletor.game.launcher.PackInstallationSession;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.libsdl.app.SDLActivity;

public final class PackGrantStore
{
    private static final String ALIAS = "zalletor.asset.grant.wrap.v1";
    private static final String PREFS = "zalletor_pack_grant";
    /**
     * Authenticated on every encryption and decryption, so a record sealed under other associated
     * data fails the tag check.
     */
    private static final byte[] AAD =
        "ZalleTor.delivery-grant.v1".getBytes(StandardCharsets.US_ASCII);

    /**
     * Touched only from static synchronized methods, so the class lock guards it.
     */
    private static byte[] memoryGrant;

    private PackGrantStore()
    {
    }

    private static Context context()
    {
        Context context = SDLActivity.getContext();
        // The application context outlives any activity; null is returned while SDL has no
        // context.
        return context == null ? null : context.getApplicationContext();
    }

    /**
     * Reading passes create false, so a missing key means no record rather than a new key that
     * could never open the stored one.
     */
    private static SecretKey wrappingKey(boolean create) throws Exception
    {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS))
            return (SecretKey)store.getKey(ALIAS, null);
        if (!create)
            return null;
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // With randomized encryption required the keystore picks the IV, which is why storeBlob
        // reads it back with getIV instead of supplying one.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    private static boolean isValid(byte[] grant)
    {
        if (grant == null || grant.length != 40) return false;
        // The expiry in bytes 32..39 must only be positive here; it is not compared with the
        // clock.
        long expires = ByteBuffer.wrap(grant, 32, 8)
            .order(ByteOrder.LITTLE_ENDIAN).getLong();
        if (expires <= 0) return false;
        int accumulator = 0;
        for (int index = 0; index < 32; ++index)
            accumulator |= grant[index];
        return accumulator != 0;
    }

    private static void cache(byte[] grant)
    {
        // Cloning before the old array is wiped keeps the new value intact even if the cached
        // array itself is passed in.
        byte[] next = grant.clone();
        if (memoryGrant != null) Arrays.fill(memoryGrant, (byte)0);
        memoryGrant = next;
    }

    public static byte[] readNative()
    {
        Context context = context();
        byte[] grant = read(context);
        if (com.zalletor.game.launcher.PackInstallationSession
                .reusable(grant, System.currentTimeMillis() / 1000L))
            return grant;
        // read always returns a separate copy, so wiping it leaves the cached grant untouched.
        if (grant != null) Arrays.fill(grant, (byte)0);
        /* Kayit yoksa veya yeniden kullanilamiyorsa oturumdan yenilenir. */
        return com.zalletor.game.launcher.PackInstallationSession.renew(context);
    }

    public static byte[] renewNativeAfterDenied(String authorizedProduct, byte[] staleGrant,
                                                long staleGeneration,
                                                java.util.function.BooleanSupplier denied)
    {
        return com.zalletor.game.launcher.PackInstallationSession.renewAfterDenied(context(),
            authorizedProduct, staleGrant, staleGeneration, denied);
    }

    /**
     * Takes the full 40-byte blob, unlike store, which builds it from a 32-byte grant and an
     * expiry.
     */
    public static boolean storeNative(byte[] grant)
    {
        return storeBlob(context(), grant);
    }

    public static boolean removeNative()
    {
        return remove(context());
    }

    public static synchronized byte[] read(Context context)
    {
        if (context == null) return null;
        // A cached grant takes precedence over the stored record.
        if (memoryGrant != null) return memoryGrant.clone();
        try
        {
            String encoded = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("grant", null);
            // A 69-byte record encodes to 92 Base64 characters, so anything over 128 is refused
            // before decoding.
            if (encoded == null || encoded.length() > 128) return null;
            byte[] packed = Base64.decode(encoded, Base64.NO_WRAP);
            // Layout: byte 0 is version 1, bytes 1..12 the IV, bytes 13..68 the ciphertext, whose
            // 56 bytes are the 40-byte grant plus the 16-byte tag set by the 128-bit
            // GCMParameterSpec.
            if (packed.length != 69 || packed[0] != 1) return null;
            SecretKey key = wrappingKey(false);
            if (key == null) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(128, packed, 1, 12));
            cipher.updateAAD(AAD);
            // Throws if the tag does not verify, for example under a different key, and the catch
            // turns that into no record.
            byte[] grant = cipher.doFinal(packed, 13, 56);
            if (isValid(grant))
            {
                cache(grant);
                return grant;
            }
            // Decrypted bytes that fail validation are wiped before returning.
            Arrays.fill(grant, (byte)0);
            return null;
        }
        catch (Exception unavailable)
        {
            /* Keystore veya kayit okunamazsa kayit yok sayilir. */
            return null;
        }
    }

    public static synchronized boolean store(Context context, byte[] grant, long expires)
    {
        if (grant == null || grant.length != 32 || expires <= 0) return false;
        byte[] blob = new byte[40];
        System.arraycopy(grant, 0, blob, 0, 32);
        // The expiry goes into bytes 32..39 in the little-endian order isValid reads.
        ByteBuffer.wrap(blob, 32, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(expires);
        // The local blob is wiped whatever storeBlob returns; storeBlob has cached its own clone.
        try { return storeBlob(context, blob); }
        finally { Arrays.fill(blob, (byte)0); }
    }

    private static synchronized boolean storeBlob(Context context, byte[] grant)
    {
        if (context == null || !isValid(grant)) return false;

        /* Bellek kopyasi once guncellenir; sifreleme veya yazim basarisiz olursa
         * kayitli deger degismez. */
        cache(grant);

        // From here every path returns true: the grant is already usable from memory in this
        // process, and a failed encryption or write leaves the previously stored record as it was.
        try
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, wrappingKey(true));
            cipher.updateAAD(AAD);
            byte[] iv = cipher.getIV();
            // The record layout read expects needs a 12-byte IV and 40 + 16 = 56 bytes of
            // ciphertext.
            if (iv.length != 12) return true;
            byte[] encrypted = cipher.doFinal(grant);
            if (encrypted.length != 56) return true;
            byte[] packed = new byte[69];
            packed[0] = 1;
            System.arraycopy(iv, 0, packed, 1, 12);
            System.arraycopy(encrypted, 0, packed, 13, 56);
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("grant", Base64.encodeToString(packed, Base64.NO_WRAP)).commit();
            return true;
        }
        catch (Exception unavailable)
        {
            return true;
        }
    }

    public static synchronized boolean remove(Context context)
    {
        // The memory copy is wiped even without a context, so the grant stops being served from
        // memory in every case.
        if (memoryGrant != null)
        {
            Arrays.fill(memoryGrant, (byte)0);
            memoryGrant = null;
        }
        if (context == null) return false;
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove("grant").commit();
    }
}
