package com.cyvovik.bydautolock.log;

/** Retention constants and rules for the log database. */
public final class LogRetentionPolicy {
    public static final int PRUNE_INTERVAL = 1000;
    public static final int MAX_DEV_ROWS = 500000;
    public static final int MAX_EVENT_ROWS = 400000;

    private LogRetentionPolicy() {}

    /** Number of oldest rows to delete when count exceeds maxRows; 0 otherwise. */
    public static int rowsToDelete(int currentRows, int maxRows) {
        if (currentRows <= maxRows) return 0;
        // This deletes PRUNE_INTERVAL extra rows so pruning is not needed on every insert. For
        // example, 400,005 rows with a max of 400,000 gives 1,005.
        return currentRows - maxRows + PRUNE_INTERVAL;
    }
}
