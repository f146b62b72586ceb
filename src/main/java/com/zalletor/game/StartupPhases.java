/*
 * Logs timed startup phase lines to logcat. Callers take a timestamp from begin and pass it to
 * complete with a phase id from 1 to 18; event logs a zero-duration marker.
 */
package com.zalletor.game;

import android.os.SystemClock;
import android.util.Log;

public final class StartupPhases {
	private static final long ORIGIN = SystemClock.elapsedRealtimeNanos();

	private StartupPhases() {
	}

	public static long begin() {
		return SystemClock.elapsedRealtimeNanos();
	}

	public static void event(int id) {
		complete(id, begin(), true);
	}

	public static void complete(int id, long startedNanos, boolean ok) {
		if (id < 1 || id > 18) {
			return;
		}
		final long now = SystemClock.elapsedRealtimeNanos();
		// A negative or future start time means a mismatched timestamp, so nothing is logged.
		if (startedNanos < 0L || startedNanos > now) {
			return;
		}
		Log.i("ZalleTorStartup", "GH_STARTUP_PHASE phase="
			+ id + " uptime_ms=" + now / 1_000_000L
			+ " elapsed_ms=" + ((now - ORIGIN) / 1_000_000L)
			+ " duration_ms=" + ((now - startedNanos) / 1_000_000L)
			+ " ok=" + (ok ? 1 : 0));
	}
}
