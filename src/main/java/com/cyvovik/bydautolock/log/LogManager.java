/*
 * Queues log lines for a database on one background thread while always printing them to Logcat,
 * and counts queued, finished and failed writes so exports and health markers can show how far the
 * queue lags. init must run first: until appContext is set, log and logDev only reach Logcat,
 * logHealth does nothing and flushBlocking returns at once. Each queued task reads the
 * debug-logging setting itself, so the setting is checked when the write runs, not when it was
 * queued.
 */
package com.cyvovik.bydautolock.log;

import android.content.Context;
import android.util.Log;

import com.cyvovik.bydautolock.BuildConfig;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class LogManager {
    private static Context appContext;

    /**
     * One worker runs tasks one at a time in submit order, which keeps rows in call order and lets
     * flushBlocking wait behind them.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Every queued task adds one to submitted before queuing and one to completed in its finally
     * block, even when the setting skips the insert or the insert throws, so the difference is
     * what is still waiting.
     */
    private static final AtomicLong submittedWrites = new AtomicLong();
    private static final AtomicLong completedWrites = new AtomicLong();
    private static final AtomicLong failedWrites = new AtomicLong();

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        logHealth("APP_INIT");
    }

    public static void log(String tag, String message) {
        // Always log to Logcat
        Log.d(tag, message);

        // Log to DB (디버그 로깅 켜진 경우에만)
        if (appContext != null) {
            // Taken on the caller's thread, so the row keeps the time of the call, not the later
            // moment the worker reaches it.
            final long timestamp = System.currentTimeMillis();
            submittedWrites.incrementAndGet();
            executor.execute(() -> {
                try {
                    if (new StorageManager(appContext).isDebugLoggingEnabled()) {
                        LogDatabaseHelper.getInstance(appContext).insertLog(timestamp, tag, message);
                    }
                } catch (Exception e) {
                    failedWrites.incrementAndGet();
                    Log.e("LogManager", "Failed to write log to DB", e);
                } finally {
                    completedWrites.incrementAndGet();
                }
            });
        }
    }

    // 개발자용 로그: 디버그 로깅 켜진 상태에서만 DB에 기록됨 (평소엔 버려짐)
    // Log.d로 나가서 adb logcat에는 항상 보임
    public static void logDev(String message) {
        // DEV 태그를 함께 Logcat에 출력 (adb 수집 시 필터링 가능)
        Log.d("DEV", message);

        if (appContext != null) {
            final long timestamp = System.currentTimeMillis();
            submittedWrites.incrementAndGet();
            executor.execute(() -> {
                try {
                    if (new StorageManager(appContext).isDebugLoggingEnabled()) {
                        LogDatabaseHelper.getInstance(appContext)
                                .insertLog(timestamp, "DEV", message);
                    }
                } catch (Exception e) {
                    failedWrites.incrementAndGet();
                    Log.e("LogManager", "Failed to write dev log to DB", e);
                } finally {
                    completedWrites.incrementAndGet();
                }
            });
        }
    }

    /**
     * Write a DB-persisted health marker (only while debug logging is enabled).
     * DB statistics and the write queue counters are stored together so a later
     * gap in the log can be told apart from failed or still-pending writes.
     */
    public static void logHealth(String reason) {
        if (appContext == null) return;
        submittedWrites.incrementAndGet();
        executor.execute(() -> {
            try {
                if (new StorageManager(appContext).isDebugLoggingEnabled()) {
                    LogDatabaseHelper dbHelper = LogDatabaseHelper.getInstance(appContext);
                    LogDatabaseHelper.Stats stats = dbHelper.getStats();
                    // safe(reason) keeps the reason from adding fake '|' fields; counters are read
                    // on the worker while this task is unfinished, so pending is always at least 1
                    // here.
                    String line = "OBS|LOG_HEALTH|reason=" + safe(reason)
                            + "|version=" + BuildConfig.VERSION_NAME + "|vc=" + BuildConfig.VERSION_CODE
                            + "|rows=" + stats.totalRows
                            + "|eventRows=" + stats.eventRows
                            + "|devRows=" + stats.devRows
                            + "|oldestMs=" + stats.oldestTimestamp
                            + "|newestMs=" + stats.newestTimestamp
                            + "|dbBytes=" + stats.databaseBytes
                            + "|submitted=" + submittedWrites.get()
                            + "|completed=" + completedWrites.get()
                            + "|failed=" + failedWrites.get()
                            + "|pending=" + pendingWrites();
                    Log.d("LogManager", line);
                    dbHelper.insertLog("LogManager", line);
                }
            } catch (Exception e) {
                failedWrites.incrementAndGet();
                Log.e("LogManager", "Failed to write health marker", e);
            } finally {
                completedWrites.incrementAndGet();
            }
        });
    }

    /** Waits until all writes queued so far have run, or the timeout passes. */
    public static boolean flushBlocking(long timeoutMs) {
        // Without init nothing is ever queued, so there is nothing to wait for.
        if (appContext == null) return true;
        CountDownLatch latch = new CountDownLatch(1);
        // Being queued after every earlier task on the single FIFO worker, this countdown runs
        // only once they have all finished.
        executor.execute(latch::countDown);
        try {
            // Zero or negative timeouts become 1 ms; false means the time ran out or the thread
            // was interrupted, and the interrupt flag is restored.
            return latch.await(Math.max(1L, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static long pendingWrites() {
        // The counters are read separately, so a task queued and finished between the reads can
        // push completed past the submitted snapshot; clamping keeps the result from going
        // negative.
        return Math.max(0L, submittedWrites.get() - completedWrites.get());
    }

    public static long failedWrites() {
        return failedWrites.get();
    }

    private static String safe(String value) {
        if (value == null) return "";
        // Keeps the value inside one '|'-separated field, e.g. "a|b\nc" becomes "a/b c".
        return value.replace('|', '/').replace('\n', ' ').replace('\r', ' ');
    }
}
