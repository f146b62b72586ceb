/*
 * Stand-in for the native side of com.zalletor.game.launcher.PackSessionNative, registered as a
 * Robolectric shadow. readPolicy returns the policy that the patcher stand-in wrote into dataPath
 * from the server's manifest, so the server decides development mode or the endpoints.
 */
package com.zalletor.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalletor.game.launcher.PackSessionNative")
public class ShadowPackSessionNative {
    @Implementation
    protected static String readPolicy(String dataPath) {
        try {
            return new String(Files.readAllBytes(new File(dataPath, ShadowLauncherActivity.POLICY_FILE)
                    .toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
