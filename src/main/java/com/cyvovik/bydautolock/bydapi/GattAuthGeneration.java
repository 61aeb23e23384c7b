package com.cyvovik.bydautolock.bydapi;

/**
 * Generation counter of the BLE auth attempt. A callback captured under an older generation is
 * refused; {@link #invalidate()} makes every captured value stale.
 */
public final class GattAuthGeneration {

    private volatile int current;

    public int current() {
        return current;
    }

    /** Starts a new attempt and returns its generation. */
    public synchronized int next() {
        return ++current;
    }

    public boolean isCurrent(int captured) {
        return captured == current;
    }

    public synchronized void invalidate() {
        current++;
    }
}
