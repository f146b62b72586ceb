/*
 * Stand-in for the native side of com.zalletor.game.launcher.PackSessionNative, registered as a
 * Robolectric shadow. readPolicy returns the policy that the patcher stand-in wrote into dataPath
 * from the server's manifest, so the server decides development mode or the endpoints. The
 * request bodies are JSON built from the arguments; the answers are accepted only when they carry
 * the request's nonce (see LocalServer for the endpoints that give them).
 */
package com.zalletor.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HexFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalletor.game.launcher.PackSessionNative")
public class ShadowPackSessionNative {
    private static final long REPLY_LIMIT_MS = 10_000;

    @Implementation
    protected static String readPolicy(String dataPath) {
        try {
            return new String(Files.readAllBytes(new File(dataPath, ShadowLauncherActivity.POLICY_FILE)
                    .toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static byte[] keyRequest(String dataPath, String nonce) {
        return json(new String[]{"nonce", nonce});
    }

    @Implementation
    protected static boolean acceptKey(String dataPath, String nonce, byte[] response, long elapsedMs) {
        JSONObject reply = answer(nonce, response, elapsedMs);
        return reply != null && reply.optString("key").matches("[0-9a-f]{64}");
    }

    @Implementation
    protected static byte[] installationRequest(String dataPath, String deviceId, String nonce) {
        return json(new String[]{"installation", deviceId, "nonce", nonce});
    }

    @Implementation
    protected static byte[] acceptSession(String dataPath, String nonce, byte[] response,
            long elapsedMs, long nowSeconds) {
        JSONObject reply = answer(nonce, response, elapsedMs);
        if (reply == null || !reply.optString("grant").matches("[0-9a-f]{64}")
                || reply.optLong("expires") <= nowSeconds) {
            return null;
        }
        ByteBuffer session = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        session.put(HexFormat.of().parseHex(reply.optString("grant"))).putLong(reply.optLong("expires"));
        return session.array();
    }

    private static byte[] json(String[] pairs) {
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) body.put(pairs[i], pairs[i + 1]);
            return body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject answer(String nonce, byte[] response, long elapsedMs) {
        try {
            JSONObject reply = new JSONObject(new String(response, StandardCharsets.UTF_8));
            return elapsedMs < REPLY_LIMIT_MS && nonce.equals(reply.optString("nonce")) ? reply : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
