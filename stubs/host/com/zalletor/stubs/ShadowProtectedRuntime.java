/*
 * Stand-in for the native side of com.zalletor.game.ProtectedRuntime (library "ghbootstrap"),
 * registered as a Robolectric shadow in robolectric.properties. It answers as an unprotected
 * stand-in build does: there is no protected package to open, so initialize and prepare succeed
 * with nothing to do, and the default locale is the bytes RuntimeDefaults writes to locale.cfg.
 */
package com.zalletor.stubs;

import android.content.res.AssetManager;

import com.zalletor.game.ProtectedRuntime;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProtectedRuntime.class)
public class ShadowProtectedRuntime {
    @Implementation
    protected static boolean nativeInitialize(AssetManager assets) {
        return assets != null;
    }

    @Implementation
    protected static boolean nativePrepareGame() {
        return true;
    }

    @Implementation
    protected static byte[] nativeReadDefaultLocale() {
        return "10002 1254 tr".getBytes(StandardCharsets.US_ASCII);
    }
}
