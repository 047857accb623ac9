/*
 * Runs a task on the main thread every 500 ms. The wrapped runnable runs the task and then posts
 * itself again only while running is true, so clearing the flag ends the chain after the current
 * run.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval while running; the owner posts {@link #runnable} and sets
 * {@link #running} to start it, and removes it and clears the flag to stop it.
 */
final class BlinkTimer {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    final Runnable runnable;

    BlinkTimer(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The flag is read after the task runs, so a task that clears running also stops
                // its own repost.
                if (BlinkTimer.this.running) {
                    BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.intervalMillis);
                }
            }
        };
    }
}
