/*
 * Keeps one process-wide timestamp shared by every tap in the app.
 */
package app.codec;

import android.os.SystemClock;

/** Drops a tap that follows the previous accepted one too closely (double taps open screens twice). */
public class ClickGuard {

    private static final long MIN_INTERVAL_MS = 800;
    private static long lastClick;

    public static synchronized boolean isClickAllowed() {
        // elapsedRealtime does not move when the user changes the wall clock.
        long now = SystemClock.elapsedRealtime();
        // With the last accepted tap at 1000 ms, a tap at 1500 is refused and one at 1800 is
        // accepted. Refused taps do not move the timestamp.
        if (now - lastClick < MIN_INTERVAL_MS) {
            return false;
        }
        lastClick = now;
        return true;
    }
}
