/*
 * Posts tick to a main-looper Handler; each tick runs the blinker and posts itself again, so flips
 * continue every 500 ms until stop() removes the pending tick.
 */
package com.mivorio.dev315366.app311103;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks the time display while playback is paused: the screen's blinker, which flips the view
 * once per run, is run on the main thread every blink period from start() until stop().
 */
final class ProgressTracker {
    private static final long BLINK_PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blinker;
    /**
     * Read only by start(); tick ignores it, so removeCallbacks in stop() is what ends the loop.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blinker.run();
            handler.postDelayed(this, BLINK_PERIOD_MILLIS);
        }
    };

    ProgressTracker(Runnable blinker) {
        this.blinker = blinker;
    }

    /**
     * Paused can be reported more than once, so a running blink is left as it is.
     */
    void start() {
        if (!running) {
            running = true;
            // The first flip comes one period after start(), not at once.
            handler.postDelayed(tick, BLINK_PERIOD_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
