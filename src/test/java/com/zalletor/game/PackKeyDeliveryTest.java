package com.zalletor.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalletor.game.launcher.PackInstallationSession;
import com.zalletor.stubs.LocalServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PackKeyDeliveryTest {
    @Test
    public void keysAreFetchedAfterRenewalAndKeptInTheKeystore() throws Exception {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        try (LocalServer server = new LocalServer(Files.createTempDirectory("server").toFile())) {
            String keyEndpoint = server.url("session/key");
            Files.write(new File(game.getExternalFilesDir(null), "pack_policy.json").toPath(),
                    ("{\"key_endpoint\":\"" + keyEndpoint + "\",\"installation_endpoint\":\""
                            + server.url("session/installation") + "\"}").getBytes(UTF_8));
            Executors.newSingleThreadExecutor().submit(() -> {
                byte[] stale = new byte[32];
                Arrays.fill(stale, (byte) 7);
                byte[] frame = PackKeyHttp.fetchNative(
                        keyEndpoint, "{\"nonce\":\"n\"}".getBytes(UTF_8), stale, 10000, 4096);
                assertEquals(200, ((frame[0] & 0xff) << 8) | (frame[1] & 0xff));
                assertTrue(new JSONObject(new String(frame, 2, frame.length - 2, UTF_8)).has("key"));
                byte[] grant = PackGrantStore.readNative();
                assertTrue(PackInstallationSession.reusable(grant, System.currentTimeMillis() / 1000));
                assertFalse(Arrays.equals(stale, Arrays.copyOf(grant, 32)));
                Field memory = PackGrantStore.class.getDeclaredField("memoryGrant");
                memory.setAccessible(true);
                memory.set(null, null);
                assertArrayEquals(grant, PackGrantStore.read(game));

                String first = "0123456789abcdef0123456789abcdef", second = "fedcba9876543210fedcba9876543210";
                assertTrue(PackKeyStore.storeNative(first, Arrays.copyOf(grant, 32)) && PackKeyStore.storeNative(second, stale));
                assertArrayEquals(Arrays.copyOf(grant, 32), PackKeyStore.readNative(first));
                assertArrayEquals(stale, PackKeyStore.readNative(second));
                assertNull(PackKeyStore.readNative("00000000000000000000000000000000"));
                assertTrue(PackKeyStore.removeNative(first));
                assertNull(PackKeyStore.readNative(first));

                byte[] publicKey = DeviceKey.publicKeyNative();
                assertEquals(91, publicKey.length);
                Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
                verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
                for (String payload : new String[]{"one", "two"}) {
                    verifier.update(payload.getBytes(UTF_8));
                    assertTrue(verifier.verify(DeviceKey.signNative(payload.getBytes(UTF_8))));
                }
                assertNull(DeviceKey.signNative(new byte[0]));
                return null;
            }).get();
        }
        controller.destroy();
    }
}
