/*
 * Immutable value holder for one log row. The constructor sets all four fields and the getters
 * only read them back, so an entry never changes after it is built.
 */
package com.cyvovik.bydautolock.log;

/** One row of the log table: id, time, tag and message. */
public class LogEntry {
    private final long id;
    private final long timestamp;
    private final String tag;
    private final String message;

    public LogEntry(long id, long timestamp, String tag, String message) {
        this.id = id;
        this.timestamp = timestamp;
        this.tag = tag;
        this.message = message;
    }

    public long getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }
}
