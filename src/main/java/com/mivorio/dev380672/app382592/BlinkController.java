/*
 * Calls a given Runnable on the main thread every 500 ms while running. start posts this object
 * with a delay, run calls the toggle and posts itself again, and stop clears the flag and drops
 * any pending post. running is a plain field, read by run on the main thread.
 */
package com.mivorio.dev380672.app382592;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second between start and stop.
 */
public class BlinkController implements Runnable {
    private static final long INTERVAL_MILLIS = 500;

    private final Runnable toggle;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        // The check keeps a second start from posting a second chain, which would toggle twice per
        // interval.
        if (!running) {
            running = true;
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Because of this guard, no further post happens once stop has cleared the flag.
        if (running) {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
