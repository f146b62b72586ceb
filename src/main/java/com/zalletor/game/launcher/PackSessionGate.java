/*
 * Runs the installation session check on a single background thread and reports the outcome on the
 * main thread through Result. begin calls prepare with the gate's closed flag as the cancellation
 * signal. A successful check and network-level failures both report ready, while other errors
 * report a failure message. Callbacks arriving after close, or after the activity starts
 * finishing, are dropped.
 */
package com.zalletor.game.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PackSessionGate implements AutoCloseable {
    interface Result {
        void ready();

        void failed(String message);
    }

    private final Activity activity;
    private final String dataPath;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final PackSessionClient http = new PackSessionClient();
    private final Result result;
    private volatile boolean closed;

    PackSessionGate(Activity activity, String dataPath, Result result) {
        this.activity = activity;
        this.dataPath = dataPath;
        this.result = result;
    }

    void begin() {
        worker.execute(() -> {
            try {
                if (!closed && PackInstallationSession.prepare(
                        activity,
                        dataPath,
                        http,
                        () -> closed)) {
                    ready();
                }
            } catch (Exception rejected) {
                // IO errors, expired requests and rejected responses count as unreachable and
                // still report ready; any other exception shows the failure message.
                if (unreachable(rejected)) {
                    ready();
                } else {
                    fail("Güvenli bağlantı kurulamadı. Lütfen tekrar deneyin.");
                }
            }
        });
    }

    /**
     * Walks the cause chain, matching any IOException or the client's response_rejected and
     * request_expired messages.
     */
    static boolean unreachable(Throwable rejected) {
        for (Throwable cursor = rejected; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof IOException) {
                return true;
            }
            String reason = cursor.getMessage();
            if ("response_rejected".equals(reason) || "request_expired".equals(reason)) {
                return true;
            }
        }
        return false;
    }

    private void ready() {
        main.post(() -> {
            // Checked on the main thread so a result never reaches a closed gate or a finishing or
            // destroyed activity.
            if (!closed && !activity.isFinishing() && !activity.isDestroyed()) {
                result.ready();
            }
        });
    }

    private void fail(String message) {
        main.post(() -> {
            if (!closed && !activity.isFinishing() && !activity.isDestroyed()) {
                result.failed(message);
            }
        });
    }

    @Override
    public void close() {
        // closed stops pending callbacks and cancels resolve, http.close disconnects a request in
        // flight, and shutdownNow interrupts the worker.
        closed = true;
        http.close();
        worker.shutdownNow();
    }
}
