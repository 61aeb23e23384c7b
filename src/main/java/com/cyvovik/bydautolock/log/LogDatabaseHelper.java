/*
 * Stores log rows in a single SQLite table, reached through one lazily created process-wide
 * instance. insertLog appends a row and, every PRUNE_INTERVAL inserts, trims the DEV-tagged rows
 * and all other rows separately to the caps from LogRetentionPolicy, deleting oldest ids first.
 * The read methods return rows newest first by id, either as lists or streamed through a callback.
 * getStats reports per-partition counts, the timestamp range and the on-disk size. Every public
 * instance method is synchronized on the helper, so the insert counter, the pruning and the reads
 * never interleave.
 */
package com.cyvovik.bydautolock.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "byd_autolock_logs.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String TABLE_LOGS = "logs";
    private static final String KEY_ID = "id";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_TAG = "tag";
    private static final String KEY_MESSAGE = "message";

    /**
     * Created under the class lock in getInstance and never cleared.
     */
    private static LogDatabaseHelper instance;
    /**
     * Used only by getStats, to find the database files on disk.
     */
    private final Context appContext;
    /**
     * Lives in memory only, so after a process restart pruning waits a full interval of new
     * inserts.
     */
    private int insertsSincePrune;

    private LogDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext    = context.getApplicationContext();
        this.insertsSincePrune = 0;
    }

    public static synchronized LogDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context matters; later calls return the existing instance
            // and ignore their argument.
            instance = new LogDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT makes ids strictly increasing and never reused, so ordering by id gives
        // insertion order for every newest-first read and oldest-first prune.
        String CREATE_LOGS_TABLE = "CREATE TABLE " + TABLE_LOGS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_TIMESTAMP + " INTEGER,"
                + KEY_TAG + " TEXT,"
                + KEY_MESSAGE + " TEXT"
                + ")";
        db.execSQL(CREATE_LOGS_TABLE);
        // Fresh installs get the index here directly; onUpgrade only covers databases created at
        // version 1.
        createIndexes(db);
    }

    /** Schema version 2 adds the (tag, id) index; existing rows are kept. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF NOT EXISTS in createIndexes makes a repeated run harmless.
        if (oldVersion < 2) createIndexes(db);
    }

    private static void createIndexes(SQLiteDatabase db) {
        // Serves the partition counts and the oldest-first prune deletes.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_logs_tag_id ON " + TABLE_LOGS
                + "(" + KEY_TAG + "," + KEY_ID + ")");
    }

    public synchronized void insertLog(String tag, String message) {
        // Stamps wall-clock time. Ordering uses id, so clock changes do not reorder rows.
        insertLog(System.currentTimeMillis(), tag, message);
    }

    public synchronized void insertLog(long timestamp, String tag, String message) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TIMESTAMP, timestamp);
        values.put(KEY_TAG, tag);
        values.put(KEY_MESSAGE, message);
        // insertOrThrow raises an exception on failure before the counter is touched, so a failed
        // insert does not count toward pruning.
        db.insertOrThrow(TABLE_LOGS, null, values);

        // Check for cleanup every 1000 inserts.
        insertsSincePrune++;
        if (insertsSincePrune >= LogRetentionPolicy.PRUNE_INTERVAL) {
            // The counter is reset before pruning, so a prune that throws still waits a full
            // interval before the next attempt.
            insertsSincePrune = 0;
            // Each partition has its own cap, so a burst of DEV rows cannot push out the non-DEV
            // rows.
            prunePartition(db, true,  LogRetentionPolicy.MAX_DEV_ROWS);
            prunePartition(db, false, LogRetentionPolicy.MAX_EVENT_ROWS);
        }
    }

    private static void prunePartition(SQLiteDatabase db, boolean dev, int max) {
        // The same predicate and "DEV" argument drive both the count and the delete. A row whose
        // tag is NULL matches neither "=" nor "!=" in SQL, so it falls in neither partition.
        String sel = dev ? KEY_TAG + " = ?" : KEY_TAG + " != ?";
        String[] arg = {"DEV"};
        int excess = LogRetentionPolicy.rowsToDelete(queryCount(db, sel, arg), max);
        if (excess <= 0) return;
        // The subquery picks the lowest ids in the partition. The bound values fill the two
        // placeholders in order: "DEV" for the tag test, then excess for LIMIT. With excess 250,
        // the 250 oldest rows of that partition are removed.
        db.execSQL("DELETE FROM " + TABLE_LOGS + " WHERE " + KEY_ID + " IN (SELECT "
                + KEY_ID + " FROM " + TABLE_LOGS + " WHERE " + sel
                + " ORDER BY " + KEY_ID + " ASC LIMIT ?)",
                new Object[]{"DEV", excess});
    }

    private static int queryCount(SQLiteDatabase db, String sel, String[] args) {
        try (Cursor cur = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_LOGS + " WHERE " + sel, args)) {
            // COUNT(*) always returns one row; the 0 fallback covers an empty cursor.
            return cur.moveToFirst() ? cur.getInt(0) : 0;
        }
    }

    public synchronized List<LogEntry> getAllLogs() {
        List<LogEntry> logList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Unlike the viewer queries, this returns DEV rows too and has no limit.
        Cursor cursor = db.query(TABLE_LOGS, null, null, null, null, null, KEY_ID + " DESC");

        if (cursor != null) {
            int columnIndexId = cursor.getColumnIndex(KEY_ID);
            int columnIndexTimestamp = cursor.getColumnIndex(KEY_TIMESTAMP);
            int columnIndexTag = cursor.getColumnIndex(KEY_TAG);
            int columnIndexMessage = cursor.getColumnIndex(KEY_MESSAGE);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(columnIndexId);
                long timestamp = cursor.getLong(columnIndexTimestamp);
                String tag = cursor.getString(columnIndexTag);
                String message = cursor.getString(columnIndexMessage);
                logList.add(new LogEntry(id, timestamp, tag, message));
            }
            cursor.close();
        }
        return logList;
    }

    /** Newest 5000 non-DEV rows for the log viewer. */
    public synchronized List<LogEntry> getViewerLogs() {
        List<LogEntry> logList = new ArrayList<>();
        // The LIMIT is passed as the string "5000", and DEV rows are excluded.
        Cursor cursor = getReadableDatabase().query(TABLE_LOGS, null, KEY_TAG + " != ?", new String[]{"DEV"},
                null, null, KEY_ID + " DESC", "5000");
        if (cursor == null) return logList;
        int columnIndexId = cursor.getColumnIndex(KEY_ID);
        int columnIndexTimestamp = cursor.getColumnIndex(KEY_TIMESTAMP);
        int columnIndexTag = cursor.getColumnIndex(KEY_TAG);
        int columnIndexMessage = cursor.getColumnIndex(KEY_MESSAGE);
        while (cursor.moveToNext()) {
            logList.add(new LogEntry(cursor.getLong(columnIndexId), cursor.getLong(columnIndexTimestamp),
                    cursor.getString(columnIndexTag), cursor.getString(columnIndexMessage)));
        }
        cursor.close();
        return logList;
    }

    /** Newest non-DEV rows, at most {@code limit}. */
    public synchronized List<LogEntry> getRecentLogs(int limit) {
        List<LogEntry> logList = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_LOGS, null, KEY_TAG + " != ?", new String[]{"DEV"},
                null, null, KEY_ID + " DESC", String.valueOf(limit));
        if (cursor == null) return logList;
        int columnIndexId = cursor.getColumnIndex(KEY_ID);
        int columnIndexTimestamp = cursor.getColumnIndex(KEY_TIMESTAMP);
        int columnIndexTag = cursor.getColumnIndex(KEY_TAG);
        int columnIndexMessage = cursor.getColumnIndex(KEY_MESSAGE);
        while (cursor.moveToNext()) {
            logList.add(new LogEntry(cursor.getLong(columnIndexId), cursor.getLong(columnIndexTimestamp),
                    cursor.getString(columnIndexTag), cursor.getString(columnIndexMessage)));
        }
        cursor.close();
        return logList;
    }

    public synchronized void clearLogs() {
        // Empties both partitions but leaves insertsSincePrune unchanged.
        getWritableDatabase().delete(TABLE_LOGS, null, null);
    }

    /**
     * accept may throw IOException, which propagates out of forEachLog after try-with-resources
     * closes the cursor.
     */
    public interface LogRowConsumer {
        void accept(long id, long timestamp, String tag, String message) throws IOException;
    }

    /** Walks all rows, newest first, without materializing them into a list. */
    public synchronized void forEachLog(LogRowConsumer consumer) throws IOException {
        // getColumnIndexOrThrow fails at once if a column is missing, instead of reading index -1.
        try (Cursor cursor = getReadableDatabase().query(TABLE_LOGS,
                new String[]{KEY_ID, KEY_TIMESTAMP, KEY_TAG, KEY_MESSAGE}, null, null, null, null,
                KEY_ID + " DESC")) {
            int columnIndexId = cursor.getColumnIndexOrThrow(KEY_ID);
            int columnIndexTimestamp = cursor.getColumnIndexOrThrow(KEY_TIMESTAMP);
            int columnIndexTag = cursor.getColumnIndexOrThrow(KEY_TAG);
            int columnIndexMessage = cursor.getColumnIndexOrThrow(KEY_MESSAGE);
            // The lock is held for the whole walk, so inserts on other threads wait until the
            // consumer finishes.
            while (cursor.moveToNext()) {
                consumer.accept(cursor.getLong(columnIndexId), cursor.getLong(columnIndexTimestamp),
                        cursor.getString(columnIndexTag), cursor.getString(columnIndexMessage));
            }
        }
    }

    public synchronized Stats getStats() {
        SQLiteDatabase db = getReadableDatabase();
        int devRows = queryCount(db, KEY_TAG + " = ?", new String[]{"DEV"});
        int eventRows = queryCount(db, KEY_TAG + " != ?", new String[]{"DEV"});
        // Rows with a NULL tag are not in either count, so totalRows includes only DEV and non-DEV
        // tagged rows.
        int totalRows = devRows + eventRows;
        long oldest = 0;
        long newest = 0;
        try (Cursor cursor = db.rawQuery("SELECT MIN(" + KEY_TIMESTAMP + "),MAX(" + KEY_TIMESTAMP + ") FROM " + TABLE_LOGS, null)) {
            if (cursor.moveToFirst()) {
                // MIN and MAX return NULL on an empty table, which is reported as 0.
                oldest = cursor.isNull(0) ? 0 : cursor.getLong(0);
                newest = cursor.isNull(1) ? 0 : cursor.getLong(1);
            }
        }

        File dbFile = appContext.getDatabasePath(DATABASE_NAME);
        // Adds up the main file and its -wal and -shm companions; a missing file counts as 0
        // bytes.
        long bytes = fileLength(dbFile) + fileLength(new File(dbFile.getPath() + "-wal")) + fileLength(new File(dbFile.getPath() + "-shm"));
        return new Stats(totalRows, devRows, eventRows, oldest, newest, bytes);
    }

    private static long fileLength(File file) {
        return file.exists() ? file.length() : 0L;
    }

    /**
     * Immutable result of getStats. Its constructor is package-private, so only code in this
     * package creates it.
     */
    public static final class Stats {
        public final int totalRows;
        public final int devRows;
        public final int eventRows;
        public final long oldestTimestamp;
        public final long newestTimestamp;
        public final long databaseBytes;

        Stats(int totalRows, int devRows, int eventRows, long oldestTimestamp, long newestTimestamp, long databaseBytes) {
            this.totalRows = totalRows;
            this.devRows = devRows;
            this.eventRows = eventRows;
            this.oldestTimestamp = oldestTimestamp;
            this.newestTimestamp = newestTimestamp;
            this.databaseBytes = databaseBytes;
        }
    }
}
