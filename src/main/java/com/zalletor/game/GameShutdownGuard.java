/*
 * Single-use shutdown watchdog. arm starts a daemon thread that waits on a shared lock until
 * finish or cancel changes the state, or until the timeout passes. On timeout the thread runs the
 * timeout action. The state only moves forward from NEW, so a second arm, or a finish after an
 * expiry, does nothing. All state changes happen under one lock, so finish, cancel and an expiry
 * cannot interleave.
 */
package com.zalletor.game;

/** Watchdog that runs a timeout action if an armed shutdown does not finish in time. */
final class GameShutdownGuard {
    private enum State {
        NEW,
        WAITING,
        FINISHED,
        CANCELLED,
        EXPIRED
    }

    private final long timeoutNanos;
    private final Object lock = new Object();
    private final Runnable onTimeout;

    private State state = State.NEW;

    GameShutdownGuard(long timeoutMillis, Runnable onTimeout) {
        // The timeout must be between 1 ms and 60,000 ms, and the action must not be null.
        if (timeoutMillis <= 0L || timeoutMillis > 60_000L || onTimeout == null) {
            throw new IllegalArgumentException("Gecersiz kapatma koruyucusu");
        }
        // Stored in nanoseconds to match System.nanoTime, which is unaffected by wall-clock
        // changes.
        this.timeoutNanos = timeoutMillis * 1_000_000L;
        this.onTimeout = onTimeout;
    }

    void arm(boolean closingFromNotification, boolean configurationChange) {
        synchronized (lock) {
            // Only the first arm from NEW counts, and only for a notification close that is not a
            // configuration change.
            if (!closingFromNotification || configurationChange || state != State.NEW) return;
            state = State.WAITING;
            long armedAt = System.nanoTime();
            Thread waiter = new Thread(() -> awaitShutdown(armedAt),
                    "ZalleTor-close-watchdog");
            // A daemon thread, so the watchdog never keeps the process alive by itself.
            waiter.setDaemon(true);
            waiter.start();
        }
    }

    /** @return true only if the guard was waiting and is now finished. */
    boolean finish() {
        synchronized (lock) {
            // Returns false after a cancel or an expiry, or when the guard was never armed.
            if (state != State.WAITING) return false;
            state = State.FINISHED;
            lock.notifyAll();
            return true;
        }
    }

    void cancel() {
        synchronized (lock) {
            // Ends only a guard that has not finished or expired; the waiter thread wakes and
            // exits.
            if (state == State.NEW || state == State.WAITING) {
                state = State.CANCELLED;
                lock.notifyAll();
            }
        }
    }

    private void awaitShutdown(long armedAt) {
        synchronized (lock) {
            // The loop rechecks the state after every wakeup, so spurious wakeups and interrupts
            // are harmless.
            while (state == State.WAITING) {
                long remaining = timeoutNanos - (System.nanoTime() - armedAt);
                if (remaining <= 0L) {
                    state = State.EXPIRED;
                    // The action runs while holding the lock, so a concurrent finish or cancel
                    // blocks until it returns.
                    onTimeout.run();
                    return;
                }
                // Splits the remaining time for wait. For example, 1,500,000,123 ns becomes 1500
                // ms and 123 ns.
                long millis = remaining / 1_000_000L;
                int nanos = (int) (remaining % 1_000_000L);
                try {
                    lock.wait(millis, nanos);
                } catch (InterruptedException ignored) {
                    // Keep the original start time and re-check the state.
                }
            }
        }
    }
}
