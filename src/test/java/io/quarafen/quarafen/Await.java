package io.quarafen.quarafen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Waits for work done on background threads (job queues, sockets) while running the main looper,
 * whose clock moves with real time, as a device's would: layout passes and delayed posts run too.
 */
public final class Await {
    /** Long enough for a machine busy with other builds; a condition that never comes still fails. */
    static final long BOUND_MS = 60_000;

    private Await() {}

    public static void until(String what, BooleanSupplier done) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            long now = System.currentTimeMillis();
            main.idleFor(Duration.ofMillis(now - last));
            last = now;
            if (done.getAsBoolean()) return;
            if (now - start > BOUND_MS) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
