/*
 * Loads the native bootstrap library when the class is first used and exposes native steps behind
 * one-time flags: initialize with the app's AssetManager, then prepareGame, plus
 * readDefaultLocale. Each step reports its start time and success to StartupPhases from a finally
 * block, so failures are recorded too. prepareGame and readDefaultLocale throw until initialize
 * has succeeded.
 */
package com.zalletor.game;

import android.content.Context;
import android.content.res.AssetManager;

public final class ProtectedRuntime {
    static {
        long started = StartupPhases.begin();
        boolean ready = false;
        try {
            // If loading throws, ready stays false, the failure is reported and the error
            // propagates out of class initialization.
            System.loadLibrary("ghbootstrap");
            ready = true;
        } finally {
            StartupPhases.complete(2, started, ready);
        }
    }

    private static boolean initialized;
    private static boolean gamePrepared;

    private ProtectedRuntime() {}

    /**
     * Returns early after a success; a failure leaves initialized false so a later call tries
     * again.
     */
    public static synchronized void initialize(Context context) {
        if (initialized) return;

        long started = StartupPhases.begin();
        boolean ready = false;
        try {
            if (context == null || !nativeInitialize(context.getAssets())) {
                throw new IllegalStateException("Korumali calisma paketi acilamadi");
            }
            initialized = true;
            ready = true;
        } finally {
            StartupPhases.complete(
                3,
                started,
                ready);
        }
    }

    public static synchronized void prepareGame() {
        if (!initialized) {
            throw new IllegalStateException("Korumali calisma paketi hazir degil");
        }
        if (gamePrepared) return;

        long started = StartupPhases.begin();
        boolean ready = false;
        try {
            if (!nativePrepareGame())
                throw new IllegalStateException("Korumali oyun kutuphanesi acilamadi");
            gamePrepared = true;
            ready = true;
        } finally {
            StartupPhases.complete(
                12,
                started,
                ready);
        }
    }

    /**
     * Not cached: each call asks native code and accepts only 1 to 64 bytes, throwing otherwise.
     */
    static synchronized byte[] readDefaultLocale() {
        if (!initialized) {
            throw new IllegalStateException("Korumali calisma paketi hazir degil");
        }
        byte[] locale = nativeReadDefaultLocale();
        if (locale == null || locale.length == 0 || locale.length > 64) {
            throw new IllegalStateException("Ilk dil varsayilani okunamadi");
        }
        return locale;
    }

    private static native boolean nativeInitialize(AssetManager assets);
    private static native boolean nativePrepareGame();
    private static native byte[] nativeReadDefaultLocale();
}
