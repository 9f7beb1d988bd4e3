package com.MelroLio.EricThomasMotivationalApp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second between start() and stop(), for labels
 * that blink. A second start() while running changes nothing.
 */
public class BlinkController {
    /**
     * Each tick is 500 ms after the previous one.
     */
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Re-posting itself after each tick keeps the cycle going until stop() removes the
            // pending post.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start(), not at once.
            handler.postDelayed(repeater, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
