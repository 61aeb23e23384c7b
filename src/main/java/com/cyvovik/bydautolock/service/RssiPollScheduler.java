/*
 * Schedules a Runnable after a delay in milliseconds and cancels it.
 */
package com.cyvovik.bydautolock.service;

public interface RssiPollScheduler {
    void schedule(long delayMs, Runnable action);

    void cancel(Runnable action);
}
