/*
 * Runs auth timeouts as delayed posts on an Android Handler.
 */
package com.cyvovik.bydautolock.service;

import android.os.Handler;

/**
 * Android Handler bridge for {@link AuthTimeoutScheduler}.
 */
public final class HandlerAuthTimeoutScheduler implements AuthTimeoutScheduler {

    private final Handler handler;

    public HandlerAuthTimeoutScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void scheduleTimeout(long delayMs, Runnable action) {
        handler.postDelayed(action, delayMs);
    }

    @Override
    public void cancelTimeout(Runnable action) {
        // removeCallbacks drops every pending post of this same Runnable instance, so callers must
        // pass the object they scheduled.
        handler.removeCallbacks(action);
    }
}
