package com.torneTo.myapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread from start() until stop().
 */
public class BlinkHandler {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkHandler(Runnable task) {
        this.task = task;
    }

    /**
     * The first run is posted at once. A second start while running does nothing, so ticks are
     * never doubled.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
