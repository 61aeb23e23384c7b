/*
 * Abstracts scheduling a delayed timeout action and cancelling it by the same Runnable.
 */
package com.cyvovik.bydautolock.service;

public interface AuthTimeoutScheduler {
    void scheduleTimeout(long delayMs, Runnable action);
    void cancelTimeout(Runnable action);
}
