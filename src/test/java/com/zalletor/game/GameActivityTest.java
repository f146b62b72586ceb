package com.zalletor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void startsBehindTheBootstrapAndWritesTheDefaultLocale() throws Exception {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        assertFalse(game.isFinishing());
        assertEquals("10002 1254 tr", new String(Files.readAllBytes(
                new File(game.getExternalFilesDir(null), "locale.cfg").toPath()), StandardCharsets.US_ASCII));
        controller.destroy();
    }

    @Test
    public void anUnsafeDataRootClosesTheGame() {
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "locale.cfg").mkdirs());
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertTrue(game.isFinishing());
    }
}
