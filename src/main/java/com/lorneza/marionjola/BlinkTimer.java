/*
 * Runs the tick every 500 ms on the thread whose looper the Handler was created on. The repeat
 * runnable runs the tick and then posts itself again, so ticks continue until stop removes it.
 */
package com.lorneza.marionjola;

import android.os.Handler;

/**
 * Runs a tick on the main thread twice a second until stopped.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler();
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLISECS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Clearing the pending repeat first keeps a second start from running two tick chains at
        // once. The first tick comes only after a full interval.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MILLISECS);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
