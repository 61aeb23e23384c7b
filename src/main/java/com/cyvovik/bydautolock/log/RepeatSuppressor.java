/*
 * Keeps, per category, the last line, when it was last seen and how many identical copies were
 * dropped; offer emits or swallows each line and flush hands out a pending count.
 */
package com.cyvovik.bydautolock.log;

import java.util.HashMap;
import java.util.Map;

/** Folds consecutive identical messages into one line plus a repeat count. */
public final class RepeatSuppressor {

    private static final class Entry {
        String line;
        long lastMs;
        int suppressed;
    }

    private final Map<String, Entry> entries = new HashMap<>();
    private final long windowMs;

    public RepeatSuppressor(long windowMs) {
        this.windowMs = windowMs;
    }

    public String offer(String category, String line, long nowMs) {
        Entry entry = entries.get(category);
        if (entry == null) {
            entry = new Entry();
            entries.put(category, entry);
        }
        boolean duplicate = line.equals(entry.line) &&
                entry.line != null &&
                (nowMs - entry.lastMs) <= windowMs;

        if (duplicate) {
            entry.suppressed++;
            // Refreshing lastMs makes the window slide: with a 1000 ms window, "A" at 0, 500 and
            // 1200 drops the last two, and "B" at 1300 returns "A|repeat=2\nB".
            entry.lastMs = nowMs;
            return null;
        }

        String prefix = tally(entry);
        entry.line = line;
        entry.lastMs = nowMs;
        entry.suppressed = 0;
        if (prefix == null) return line;
        return prefix + '\n' + line;
    }

    public String flush(String category) {
        Entry entry = entries.get(category);
        if (entry == null) return null;
        String prefix = tally(entry);
        // The line is kept, so an identical offer soon after a flush is still swallowed.
        entry.suppressed = 0;
        return prefix;
    }

    private static String tally(Entry entry) {
        if (entry.suppressed <= 0 || entry.line == null) return null;
        return entry.line + "|repeat=" + entry.suppressed;
    }
}
