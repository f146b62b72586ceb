/*
 * Declares the native methods that PackInstallationSession uses to read the policy text, build
 * request bodies and turn HTTP replies into a key verdict or session bytes; each takes the
 * external data path first.
 */
package com.zalletor.game.launcher;

final class PackSessionNative {
    private PackSessionNative() {
    }

    static native String readPolicy(String dataPath);

    static native byte[] keyRequest(String dataPath, String nonce);

    static native boolean acceptKey(String dataPath, String nonce, byte[] response, long elapsedMs);

    static native byte[] installationRequest(String dataPath, String deviceId, String nonce);

    static native byte[] acceptSession(
            String dataPath,
            String nonce,
            byte[] response,
            long elapsedMs,
            long nowSeconds);
}
