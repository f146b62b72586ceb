package com.zalletor.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.zalletor.stubs.LocalServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class GameEntryPointsTest {
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        game = controller.setup().get();
    }

    @After
    public void closeGame() {
        controller.destroy();
    }

    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theBackgroundServiceNotificationClosesTheGame() {
        assertTrue(GameActivity.setBackgroundNetworkingEnabled(true));
        Intent start = shadowOf(game.getApplication()).getNextStartedService();
        assertEquals(BackgroundNetworkService.class.getName(), start.getComponent().getClassName());
        ServiceController<BackgroundNetworkService> service =
                Robolectric.buildService(BackgroundNetworkService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Oyunu kapat", notification.actions[0].title.toString());
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(game.isFinishing());
        assertTrue(GameActivity.setBackgroundNetworkingEnabled(false));
        service.destroy();
    }

    @Test
    public void messagesArePostedOnTheirChannelAndCleared() {
        assertTrue(MesajBildirimleri.goster(1, "Ali", "selam"));
        assertTrue(MesajBildirimleri.goster(2, "Pazar", "satildi"));
        assertFalse(MesajBildirimleri.goster(1, "Ali", ""));
        ShadowNotificationManager manager = shadowOf(game.getSystemService(NotificationManager.class));
        Notification whisper = manager.getNotification("fisilti", "Ali".hashCode());
        assertEquals("mesajlar", whisper.getChannelId());
        assertEquals(Notification.CATEGORY_MESSAGE, whisper.category);
        assertEquals(GameActivity.class.getName(),
                shadowOf(whisper.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(Notification.CATEGORY_EVENT, manager.getNotification("pazar", 0).category);
        MesajBildirimleri.temizle();
        assertEquals(0, manager.getAllNotifications().size());
    }

    @Test
    public void speechSpeaksInTheAskedLanguageOnly() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("tr"));
        Seslendirme.durum("tr");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(1, Seslendirme.durum("tr"));
        assertTrue(Seslendirme.oku("Merhaba", "tr"));
        assertEquals("Merhaba", engine.getLastSpokenText());
        assertEquals("tr", engine.getCurrentLanguage().getLanguage());
        assertEquals(-1, Seslendirme.durum("de"));
        assertFalse(Seslendirme.oku("Hallo", "de"));
    }

    @Test
    public void httpGetFetchesOverHttpsWithinItsLimit() throws Exception {
        File root = Files.createTempDirectory("server").toFile();
        byte[] gif = "GIF89a".getBytes(UTF_8);
        Files.write(new File(root, "a.gif").toPath(), gif);
        try (LocalServer server = new LocalServer(root)) {
            int id = HttpGet.baslat(server.url("a.gif"), gif.length, 5000);
            await(() -> HttpGet.durum(id) != -1);
            assertEquals(1, HttpGet.durum(id));
            assertEquals(200, HttpGet.kod(id));
            assertArrayEquals(gif, HttpGet.veri(id));
            assertEquals(0, HttpGet.baslat("http://localhost/a.gif", gif.length, 5000));
            int tooBig = HttpGet.baslat(server.url("a.gif"), gif.length - 1, 5000);
            await(() -> HttpGet.durum(tooBig) != -1);
            assertEquals(3, HttpGet.durum(tooBig));
        }
    }

    @Test
    public void theGifPickerHandsOverThePickedBytesOrTheCancel() throws Exception {
        byte[] gif = "GIF89a".getBytes(UTF_8);
        Uri uri = Uri.parse("content://media/a.gif");
        shadowOf(game.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(gif));
        assertTrue(GameActivity.gifSeciciAc());
        Intent picker = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("image/gif", picker.getType());
        shadowOf(game).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        await(() -> GameActivity.gifSeciciDurum() == 1);
        assertArrayEquals(gif, GameActivity.gifSeciciVeri());
        assertTrue(GameActivity.gifSeciciAc());
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(2, GameActivity.gifSeciciDurum());
    }

    @Test
    public void theMicrophoneRequestReportsGrantedRefusedOrPermanentlyRefused() {
        int[][] answers = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED},
                {PackageManager.PERMISSION_DENIED}};
        int[] expected = {1, 3, 2};
        for (int i = 0; i < answers.length; i++) {
            shadowOf(game.getPackageManager())
                    .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, i == 2);
            assertTrue(GameActivity.mikrofonIzniIste());
            ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
            assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
            game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers[i]);
            assertEquals(expected[i], GameActivity.mikrofonIzniSonucuAl());
        }
    }

    @Test
    public void headphonesAndTheInternetNetworkAreSeen() {
        AudioManager audio = game.getSystemService(AudioManager.class);
        assertFalse(GameActivity.kulaklikCikisiVar());
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), false);
        assertTrue(GameActivity.kulaklikCikisiVar());

        ConnectivityManager connectivity = game.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertFalse(GameActivity.hasNetworkNow());
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        assertTrue(GameActivity.hasNetworkNow());
    }
}
