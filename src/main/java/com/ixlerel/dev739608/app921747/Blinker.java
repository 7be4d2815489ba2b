/*
 * Repeats a tick on the handler's thread every 500 ms for as long as running stays true. The task
 * runs the tick, then posts itself again after the interval, and stop clears the flag and drops
 * any post still waiting.
 */
package com.ixlerel.dev739608.app921747;

import android.os.Handler;

/**
 * Runs a tick every interval milliseconds on the main thread while running.
 */
public class Blinker {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable task;

    public Blinker(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick.run();
                    // Each run schedules the next one, which keeps the loop going; when running is
                    // false the task returns without reposting, so the loop ends.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        // Removing the pending post means no tick arrives after stop, even one that was already
        // queued.
        handler.removeCallbacks(task);
    }
}
