package com.torvalin.djlilyalanwalker;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running. The owner posts task to start
 * it and sets running; stop removes the pending post.
 */
public class BlinkTimer {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable task;

    public BlinkTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
