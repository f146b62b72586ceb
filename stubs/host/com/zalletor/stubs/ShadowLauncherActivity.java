/*
 * Stand-in for the native side of com.zalletor.game.launcher.LauncherActivity (the patcher),
 * registered as a Robolectric shadow. The manifest URL comes from the system property
 * zalletor.manifest.url or the environment variable ZALLETOR_MANIFEST_URL. nativeStartPatch
 * fetches that manifest on a worker thread, writes its "policy" for PackSessionNative, downloads
 * each listed file into dataPath, checks its SHA-256 and reports through the activity's own
 * callbacks with the English statuses LauncherActivity translates.
 */
package com.zalletor.stubs;

import android.util.Log;

import com.zalletor.game.launcher.LauncherActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(LauncherActivity.class)
public class ShadowLauncherActivity extends ShadowActivity {
    static final String POLICY_FILE = "pack_policy.json";

    @RealObject private LauncherActivity activity;
    private volatile boolean cancelled;
    private volatile boolean backgrounded;

    @Implementation
    protected static String nativeGetManifestUrl() {
        String url = System.getProperty("zalletor.manifest.url");
        return url != null ? url : System.getenv("ZALLETOR_MANIFEST_URL");
    }

    @Implementation
    protected void nativeRunCrashTest() {
        Log.i("Patcher", "nativeRunCrashTest ran");
    }

    @Implementation
    protected void nativeCancelPatch() {
        cancelled = true;
    }

    @Implementation
    protected void nativeSetPatchBackgrounded(boolean value) {
        backgrounded = value;
    }

    @Implementation
    protected void nativeStartPatch(String baseUrl, String dataPath) {
        cancelled = false;
        new Thread(() -> patch(baseUrl, dataPath), "patcher").start();
    }

    private void patch(String baseUrl, String dataPath) {
        activity.updateProgress(0f, "Checking for updates...", null);
        JSONObject manifest;
        try {
            manifest = new JSONObject(new String(fetch(new URL(baseUrl)), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            activity.showError("Failed to download file list.", true);
            return;
        } catch (Exception e) {
            activity.showError("Invalid file list received.", true);
            return;
        }
        try {
            long installed = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
            if (manifest.optLong("minAppVersion", 0) > installed) {
                activity.updateProgress(0f, "App update required. Please connect to the internet and update.", null);
                activity.requestAppUpdate(manifest.getString("storeUrl"));
                return;
            }
            Files.write(new File(dataPath, POLICY_FILE).toPath(),
                    manifest.getJSONObject("policy").toString().getBytes(StandardCharsets.UTF_8));
            JSONArray files = manifest.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                while (backgrounded && !cancelled) Thread.sleep(50);
                if (cancelled) return;
                JSONObject entry = files.getJSONObject(i);
                String path = entry.getString("path");
                int percent = i * 100 / files.length();
                activity.updateProgress(i / (float) files.length(), percent + "% — Downloading...", path);
                byte[] data;
                try {
                    data = fetch(new URL(new URL(baseUrl), path));
                } catch (IOException e) {
                    activity.showError("Download failed: " + path, true);
                    return;
                }
                activity.updateProgress(i / (float) files.length(), "Verifying " + path + "...", null);
                if (!HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)).equals(entry.getString("sha256"))) {
                    activity.showError("Verification failed: " + path, true);
                    return;
                }
                File target = new File(dataPath, path);
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), data);
            }
        } catch (IOException e) {
            activity.showError("Storage error: cannot create directory.", true);
            return;
        } catch (Exception e) {
            activity.showError("Invalid file list received.", true);
            return;
        }
        activity.updateProgress(1f, "Starting game...", null);
        activity.launchGame();
    }

    private static byte[] fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
