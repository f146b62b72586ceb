package com.zalletor.game.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalletor.game.GameActivity;
import com.zalletor.game.PackGrantStore;
import com.zalletor.game.R;
import com.zalletor.stubs.LocalServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private File root;
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        PackGrantStore.remove(RuntimeEnvironment.getApplication());
        root = Files.createTempDirectory("server").toFile();
        server = new LocalServer(root);
        System.setProperty("zalletor.manifest.url", server.url("manifest.json"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void write(String name, byte[] data) throws Exception {
        Files.write(new File(root, name).toPath(), data);
    }

    private void manifest(String sha, String apk) throws Exception {
        manifest(sha, apk, "{\"key_endpoint\":\"" + server.url("session/key")
                + "\",\"installation_endpoint\":\"" + server.url("session/installation") + "\"}");
    }

    private void manifest(String sha, String apk, String policy) throws Exception {
        write("data.pak", "pack".getBytes(StandardCharsets.UTF_8));
        write("manifest.json", ("{" + apk + "\"policy\":" + policy + ","
                + "\"files\":[{\"path\":\"data.pak\",\"sha256\":\"" + sha + "\"}]}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String sha(byte[] data) {
        return ApkUpdatePolicy.hex(ApkUpdatePolicy.yeniOzet().digest(data));
    }

    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void patchesAndStartsTheGame() throws Exception {
        manifest(sha("pack".getBytes(StandardCharsets.UTF_8)), "");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(new File(activity.getDataPath(), "data.pak").isFile());
        assertTrue(PackInstallationSession.reusable(PackGrantStore.read(activity),
                System.currentTimeMillis() / 1000));
    }

    @Test
    public void aGrantTheServerRefusesIsReplacedByANewSession() throws Exception {
        manifest(sha("pack".getBytes(StandardCharsets.UTF_8)), "");
        byte[] stale = new byte[32];
        Arrays.fill(stale, (byte) 7);
        PackGrantStore.store(RuntimeEnvironment.getApplication(), stale,
                System.currentTimeMillis() / 1000 + 3600);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(GameActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        byte[] grant = PackGrantStore.read(activity);
        assertFalse(Arrays.equals(stale, Arrays.copyOf(grant, 32)));
    }

    @Test
    public void aPolicyWithoutEndpointsShowsTheSessionErrorWithRetry() throws Exception {
        manifest(sha("pack".getBytes(StandardCharsets.UTF_8)), "", "{}");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View error = activity.findViewById(R.id.launcher_error_container);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Güvenli bağlantı kurulamadı. Lütfen tekrar deneyin.",
                ((TextView) activity.findViewById(R.id.launcher_error_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launcher_retry_btn).getVisibility());
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void badHashShowsErrorWithRetry() throws Exception {
        manifest("00", "");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View error = activity.findViewById(R.id.launcher_error_container);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.launcher_hata_dogrulama, "data.pak"),
                ((TextView) activity.findViewById(R.id.launcher_error_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launcher_retry_btn).getVisibility());
    }

    @Test
    public void newerApkIsOfferedAndDownloaded() throws Exception {
        byte[] apk = "apk".getBytes(StandardCharsets.UTF_8);
        write("update.apk", apk);
        manifest("00", "\"version\":2,\"url\":\"" + server.url("update.apk") + "\",\"bytes\":3,"
                + "\"sha256\":\"" + sha(apk) + "\",");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(new File(activity.getExternalFilesDir(null), "apk/update.apk").isFile());
        assertEquals(View.GONE, activity.findViewById(R.id.launcher_error_container).getVisibility());
    }

    @Test
    public void badApkHashOffersTheMirrorRetry() throws Exception {
        write("update.apk", "apk".getBytes(StandardCharsets.UTF_8));
        manifest("00", "\"version\":2,\"url\":\"" + server.url("update.apk") + "\",\"bytes\":3,"
                + "\"sha256\":\"" + sha("other".getBytes(StandardCharsets.UTF_8)) + "\",");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String reason = activity.getString(R.string.apk_neden_sha);
        await(() -> reason.equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(activity.getString(R.string.apk_kiriciyla_yeniden), ShadowAlertDialog
                .getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
