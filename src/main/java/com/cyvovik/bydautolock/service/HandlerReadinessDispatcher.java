/*
 * Routes readiness work to an Android Handler and detects the main thread by comparing loopers.
 */
package com.cyvovik.bydautolock.service;

import android.os.Handler;
import android.os.Looper;

public final class HandlerReadinessDispatcher implements ReadinessMainDispatcher {

    private final Handler handler;

    public HandlerReadinessDispatcher(Handler handler) {
        this.handler = handler;
    }

    @Override public boolean isOnMain() {
        // A thread without a Looper yields null here, so it counts as off the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override public void postToMain(Runnable task) {
        handler.post(task);
    }

    @Override public void scheduleTimeout(long delayMs, Runnable task) {
        handler.postDelayed(task, delayMs);
    }

    @Override public void cancelTimeout(Runnable task) {
        handler.removeCallbacks(task);
    }
}
