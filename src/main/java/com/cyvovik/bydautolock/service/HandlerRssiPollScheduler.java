/*
 * Schedules and cancels RSSI poll ticks on an Android Handler; cancel removes pending posts of the
 * same Runnable instance.
 */
package com.cyvovik.bydautolock.service;

import android.os.Handler;

public final class HandlerRssiPollScheduler implements RssiPollScheduler {

    private final Handler handler;

    public HandlerRssiPollScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void schedule(long delayMs, Runnable command) {
        handler.postDelayed(command, delayMs);
    }

    @Override
    public void cancel(Runnable command) {
        handler.removeCallbacks(command);
    }
}
