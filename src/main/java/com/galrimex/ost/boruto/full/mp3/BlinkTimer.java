package com.galrimex.ost.boruto.full.mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every 500 ms between start() and stop(). A running timer holds
 * its Runnable, and so the screen it belongs to, until stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    /**
     * The handler is bound to the main looper, so the toggle runs on the UI thread whichever
     * thread calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            // The task reposts itself after each toggle. The first toggle comes 500 ms after
            // start(), then one every 500 ms until stop() removes the pending post.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable toggle) {
        this.toggle = toggle;
    }

    /** Starts blinking; a call while running changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    /** Stops blinking; a call while stopped changes nothing. */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
