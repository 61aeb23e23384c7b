/*
 * Main-thread checks, posting, and timeout scheduling for ReadinessCoordinator.
 */
package com.cyvovik.bydautolock.service;

public interface ReadinessMainDispatcher {

    boolean isOnMain();

    void postToMain(Runnable runnable);

    void scheduleTimeout(long delayMs, Runnable runnable);

    void cancelTimeout(Runnable runnable);
}
