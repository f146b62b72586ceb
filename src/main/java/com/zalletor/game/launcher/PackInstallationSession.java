/*
 * Obtains a 40-byte session grant, a 32-byte key followed by a little-endian expiry in seconds,
 * either by reusing the stored grant or by registering the installation with the policy's
 * installation endpoint. resolve runs off the main thread under one static lock. It reads the
 * policy through the native layer and checks any cached grant; otherwise it posts a native-built
 * installation request, verifies the new key with a preflight to the key endpoint and stores it.
 * Buffers holding key material are zeroed when the call ends, so callers get clones. prepare,
 * renew and renewAfterDenied differ in whether development policies are allowed and whether a
 * denied key is excluded.
 */
package com.zalletor.game.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.zalletor.game.PackGrantStore;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class PackInstallationSession {
    /**
     * Serializes every resolve call across threads so only one renewal reads, replaces or stores
     * the grant at a time; it is acquired with a wait bounded by the caller's deadline.
     */
    private static final ReentrantLock RENEWAL = new ReentrantLock();
    private static final SecureRandom RANDOM = new SecureRandom();

    private PackInstallationSession() {
    }

    /**
     * Accepts only a 40-byte array whose first 32 bytes are not all zero, then reads bytes 32 to
     * 39 as a little-endian expiry; with nowSeconds 1000, an expiry of 1301 is reusable and 1300
     * is not, since reusableGrant wants more than 300 seconds left.
     */
    public static boolean reusable(byte[] grant, long nowSeconds) {
        boolean present = false;
        if (grant != null && grant.length == 32 + Long.BYTES) {
            for (int i = 0; i < 32; i++) {
                present |= grant[i] != 0;
            }
        }
        if (!present) {
            return false;
        }
        long expiry = ByteBuffer.wrap(grant, 32, Long.BYTES)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getLong();
        return PackSessionClient.reusableGrant(expiry, nowSeconds);
    }

    /**
     * Raises one session_cancelled exception for caller cancellation, thread interrupt or a passed
     * elapsedRealtime deadline, so resolve can check all three between network steps.
     */
    private static void active(long deadline, BooleanSupplier cancelled) throws Exception {
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()
                || SystemClock.elapsedRealtime() >= deadline) {
            throw new Exception("session_cancelled");
        }
    }

    /**
     * Returns 64 lowercase hex characters from 32 secure random bytes and wipes the raw bytes even
     * if encoding throws.
     */
    private static String nonce() {
        byte[] raw = new byte[32];
        try {
            RANDOM.nextBytes(raw);
            return PackSessionClient.hex(raw);
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    /**
     * Keeps a per-installation identifier in private preferences; a stored value is reused only
     * when it is exactly 64 lowercase hex digits and not all zeros, otherwise a fresh random one
     * replaces it.
     */
    private static String device(Context activity) {
        SharedPreferences preferences = activity.getSharedPreferences(
                "zalletor_pack_session",
                Context.MODE_PRIVATE);
        String value = preferences.getString("installation", null);
        if (value != null && value.matches("[0-9a-f]{64}") && !value.matches("0{64}")) {
            return value;
        }
        value = nonce();
        // commit is synchronous, so a failed write throws instead of handing out an identifier
        // that would not be there on the next call.
        if (!preferences.edit().putString("installation", value).commit()) {
            throw new IllegalStateException("installation_store");
        }
        return value;
    }

    /**
     * The app-specific external files directory is the data path passed to every native call and
     * compared with expectedPath in prepare.
     */
    private static String path(Context activity) throws Exception {
        if (activity == null) {
            throw new Exception("context_missing");
        }
        File root = activity.getExternalFilesDir(null);
        if (root == null || !root.isAbsolute()) {
            throw new Exception("data_root_missing");
        }
        return root.getAbsolutePath();
    }

    /**
     * Asks the key endpoint, authorized with the 32-byte grant, for a key bound to a fresh nonce
     * and lets the native layer judge the reply; a 401 or 403 becomes false, while other failures
     * propagate.
     */
    private static boolean preflight(
            PackSessionClient http,
            String dataPath,
            String keyEndpoint,
            byte[] grant,
            long deadline) throws Exception {
        String nonce = nonce();
        byte[] body = PackSessionNative.keyRequest(dataPath, nonce);
        if (body == null) {
            throw new Exception("request_rejected");
        }
        try (PackSessionClient.Reply reply = http.post(keyEndpoint, body, grant, deadline)) {
            return PackSessionNative.acceptKey(dataPath, nonce, reply.bytes, reply.elapsedMs);
        } catch (PackSessionClient.Denied rejected) {
            return false;
        } finally {
            // The request body is wiped on every exit, including the Denied case.
            Arrays.fill(body, (byte) 0);
        }
    }

    /**
     * Returns the 40-byte grant and expiry, or an empty array for an allowed development policy.
     * allowLegacy also decides whether a reused grant must pass a preflight first;
     * expectedKeyEndpoint and expectedKey let a caller insist on an endpoint and refuse a stored
     * key that was already denied.
     */
    private static byte[] resolve(
            Context activity,
            PackSessionClient http,
            boolean allowLegacy,
            String expectedKeyEndpoint,
            byte[] expectedKey,
            long deadline,
            BooleanSupplier cancelled) throws Exception {
        // Network calls block, so the main looper thread is refused outright.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new Exception("ui_thread_rejected");
        }
        active(deadline, cancelled);
        long remaining = deadline - SystemClock.elapsedRealtime();
        // When tryLock fails the try block is never entered, so unlock in the finally is not
        // reached for a lock this thread does not hold.
        if (remaining <= 0 || !RENEWAL.tryLock(remaining, TimeUnit.MILLISECONDS)) {
            throw new Exception("renewal_timeout");
        }
        byte[] cachedGrant = null;
        byte[] request = null;
        byte[] reply = null;
        byte[] grant = null;
        try {
            // Checked again because the lock wait may have used up most of the deadline.
            active(deadline, cancelled);
            String dataPath = path(activity);
            String policy = PackSessionNative.readPolicy(dataPath);
            if (policy == null) {
                throw new Exception("policy_rejected");
            }
            JSONObject json = new JSONObject(policy);
            // A development policy skips all network work: prepare gets an empty array, while the
            // renew paths throw.
            if (json.optBoolean("development", false)) {
                if (!allowLegacy) {
                    throw new Exception("production_policy_required");
                }
                return new byte[0];
            }
            // getString throws when either endpoint is absent, ending the call.
            String keyEndpoint = json.getString("key_endpoint");
            String installationEndpoint = json.getString("installation_endpoint");
            if (expectedKeyEndpoint != null && !expectedKeyEndpoint.equals(keyEndpoint)) {
                throw new Exception("endpoint_mismatch");
            }
            cachedGrant = PackGrantStore.read(activity);
            // Grant expiry is compared in wall-clock seconds, unlike the elapsedRealtime deadline.
            if (reusable(cachedGrant, System.currentTimeMillis() / 1000)) {
                // Only the 32-byte key part is compared with the denied key and sent as the bearer
                // grant.
                grant = Arrays.copyOf(cachedGrant, 32);
                // The stored grant is never reused when it is the key that was just denied.
                if (expectedKey == null || !MessageDigest.isEqual(grant, expectedKey)) {
                    // With allowLegacy false the cached grant is returned without contacting the
                    // key endpoint; with it true a successful preflight is required first.
                    if (!allowLegacy || preflight(http, dataPath, keyEndpoint, grant, deadline)) {
                        active(deadline, cancelled);
                        if (allowLegacy) {
                            Log.i("ZalleTorPack", "GH_PACK_GRANT_REUSED");
                        }
                        // A clone is returned because cachedGrant is zeroed in the finally block.
                        return cachedGrant.clone();
                    }
                }
                // A cached key that equals expectedKey or fails preflight is wiped here, and the
                // code falls through to request a new installation session.
                Arrays.fill(grant, (byte) 0);
                grant = null;
            }
            active(deadline, cancelled);
            String nonce = nonce();
            // The request combines the data path, the installation identifier and a new nonce;
            // acceptSession later receives the same nonce with the reply.
            request = PackSessionNative.installationRequest(dataPath, device(activity), nonce);
            if (request == null) {
                throw new Exception("request_rejected");
            }
            // No bearer grant is sent here; the reply bytes are zeroed when response closes, so
            // acceptSession must run inside this block.
            try (PackSessionClient.Reply response = http.post(installationEndpoint, request, null, deadline)) {
                reply = PackSessionNative.acceptSession(dataPath, nonce, response.bytes, response.elapsedMs,
                        System.currentTimeMillis() / 1000);
            }
            // The new session must meet the same 40-byte, nonzero-key, more-than-300-seconds rule
            // as a cached grant; a null result also fails here.
            if (!reusable(reply, System.currentTimeMillis() / 1000)) {
                throw new Exception("session_rejected");
            }
            grant = Arrays.copyOf(reply, 32);
            active(deadline, cancelled);
            // The fresh key must pass the key-endpoint preflight before it is persisted, so a key
            // the server refuses is never stored.
            if (!preflight(http, dataPath, keyEndpoint, grant, deadline)) {
                throw new Exception("grant_rejected");
            }
            active(deadline, cancelled);
            long expiry = ByteBuffer.wrap(reply, 32, Long.BYTES)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getLong();
            // Only the key and its expiry are stored; a failed store aborts instead of returning
            // an unsaved grant.
            if (!PackGrantStore.store(activity, grant, expiry)) {
                throw new Exception("grant_store_rejected");
            }
            Log.i("ZalleTorPack", "GH_INSTALLATION_SESSION_READY");
            // Cloned because reply is zeroed in the finally block below.
            return reply.clone();
        } finally {
            // Key-bearing buffers are wiped and the lock released on every path, including the
            // early development-policy return.
            if (reply != null) {
                Arrays.fill(reply, (byte) 0);
            }
            if (cachedGrant != null) {
                Arrays.fill(cachedGrant, (byte) 0);
            }
            if (request != null) {
                Arrays.fill(request, (byte) 0);
            }
            if (grant != null) {
                Arrays.fill(grant, (byte) 0);
            }
            RENEWAL.unlock();
        }
    }

    /**
     * Confirms the activity's data path equals expectedPath, then resolves with development
     * policies allowed and a 20-second deadline.
     */
    static boolean prepare(
            Context activity,
            String expectedPath,
            PackSessionClient http,
            BooleanSupplier cancelled) throws Exception {
        if (!path(activity).equals(expectedPath)) {
            throw new Exception("data_root_mismatch");
        }
        byte[] access = resolve(
                activity,
                http,
                true,
                null,
                null,
                SystemClock.elapsedRealtime() + 20_000,
                cancelled);
        // resolve either returns an array, empty for a development policy, or throws, so true
        // comes back whenever it returns; the bytes are wiped at once because only the outcome is
        // used.
        boolean legacy = access != null;
        if (access != null) {
            Arrays.fill(access, (byte) 0);
        }
        return legacy;
    }

    /**
     * Requires a production policy, never cancels and allows 20 seconds; any failure, including a
     * development policy, yields null.
     */
    public static byte[] renew(Context activity) {
        try (PackSessionClient http = new PackSessionClient()) {
            return resolve(activity, http, false, null, null,
                    SystemClock.elapsedRealtime() + 20_000, () -> false);
        } catch (Exception rejected) {
            return null;
        }
    }

    /**
     * Renews the session without handing back a stored grant equal to the denied key.
     */
    public static byte[] renewAfterDenied(
            Context activity,
            String expectedKeyEndpoint,
            byte[] expectedKey,
            long deadline,
            BooleanSupplier cancelled) {
        // Both the endpoint and a 32-byte denied key are required; otherwise null is returned
        // without any renewal attempt.
        if (expectedKeyEndpoint == null || expectedKey == null || expectedKey.length != 32) {
            return null;
        }
        try (PackSessionClient http = new PackSessionClient()) {
            // The caller's deadline and cancellation reach resolve and every network step.
            return resolve(activity, http, false, expectedKeyEndpoint, expectedKey,
                    deadline, cancelled);
        } catch (Exception rejected) {
            return null;
        }
    }
}
