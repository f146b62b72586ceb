/*
 * Host example for the README's start command: does Android's part and no more. It serves a
 * sample manifest, one patch file and an APK update description from a temporary folder through
 * LocalServer, starts LauncherActivity under Robolectric as the launcher would, and prints what
 * the screen shows: first with no newer APK (patching, the pack session with the server's
 * endpoints, then GameActivity is started), then with a newer APK offered, then with a patch file
 * whose hash is wrong (error and retry button).
 */
package com.zalletor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalletor.game.GameActivity;
import com.zalletor.game.PackGrantStore;
import com.zalletor.game.R;
import com.zalletor.game.launcher.LauncherActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        File root = Files.createTempDirectory("zalletor-server").toFile();
        byte[] pack = "pack data".getBytes(StandardCharsets.UTF_8);
        byte[] apk = "apk data".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(root, "data.pak").toPath(), pack);
        Files.write(new File(root, "update.apk").toPath(), apk);
        try (LocalServer server = new LocalServer(root)) {
            System.setProperty("zalletor.manifest.url", server.url("manifest.json"));
            String files = "\"policy\":{\"key_endpoint\":\"" + server.url("session/key")
                    + "\",\"installation_endpoint\":\"" + server.url("session/installation")
                    + "\"},\"files\":[{\"path\":\"data.pak\",\"sha256\":\"";
            run(root, "no newer APK", "{" + files + sha(pack) + "\"}]}");
            run(root, "newer APK offered", "{\"version\":2,\"versionName\":\"2.0\",\"url\":\""
                    + server.url("update.apk") + "\",\"bytes\":" + apk.length + ",\"sha256\":\""
                    + sha(apk) + "\"," + files + sha(pack) + "\"}]}");
            run(root, "patch file with a wrong hash", "{" + files + "0\"}]}");
        }
    }

    private static String sha(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static void run(File root, String title, String manifest) throws Exception {
        Files.write(new File(root, "manifest.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        System.out.println("=== " + title);
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).create();
        LauncherActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.launcher_status)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                System.out.println("progress: " + s + " | " + text(activity, R.id.launcher_percent)
                        + " " + text(activity, R.id.launcher_detail));
            }
        });
        controller.start().postCreate(null).resume().visible();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).peekNextStartedActivity();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (next != null) {
                screen(activity);
                System.out.println("started: " + next.getComponent() + " " + next.getData());
                while (shadowOf(activity).getNextStartedActivity() != null) { }
                if (next.getComponent() != null
                        && GameActivity.class.getName().equals(next.getComponent().getClassName())) {
                    game(activity, next);
                }
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " — " + shadowOf(dialog).getMessage());
                System.out.println("  buttons: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                        + " / " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            }
            if (activity.findViewById(R.id.launcher_error_container).getVisibility() == View.VISIBLE) {
                screen(activity);
                return;
            }
            Thread.sleep(20);
        }
        screen(activity);
    }

    private static void game(LauncherActivity launcher, Intent intent) {
        byte[] grant = PackGrantStore.read(launcher);
        System.out.println("pack session grant valid until "
                + new Date(1000 * ByteBuffer.wrap(grant, 32, 8).order(ByteOrder.LITTLE_ENDIAN).getLong()));
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        System.out.println("game shows: " + content.getChildAt(0).getClass().getSimpleName()
                + ", finishing=" + game.isFinishing() + ", locale.cfg written="
                + new File(game.getExternalFilesDir(null), "locale.cfg").isFile());
        Intent next;
        while ((next = shadowOf(game).getNextStartedActivity()) != null) {
            System.out.println("game asked for: " + next);
        }
    }

    private static void screen(LauncherActivity activity) {
        System.out.println("status: " + text(activity, R.id.launcher_status)
                + " | " + text(activity, R.id.launcher_percent));
        View error = activity.findViewById(R.id.launcher_error_container);
        if (error.getVisibility() == View.VISIBLE) {
            System.out.println("error: " + text(activity, R.id.launcher_error_text) + " [button "
                    + text(activity, R.id.launcher_retry_btn) + "]");
        }
    }

    private static String text(LauncherActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
