/*
 * Writes the app's log rows into a fresh gzip file under the cache directory, one scrubbed text
 * line per row, and reports its sizes. pack walks every row through forEachLog, reporting progress
 * as the share of rows visited. When last7Days is set it writes only the rows at or after a
 * cutoff. It returns the file together with its compressed size, its uncompressed byte count and
 * the number of lines written.
 */
package com.cyvovik.bydautolock.feedback;

import android.content.Context;

import com.cyvovik.bydautolock.log.LogDatabaseHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Packs the log database into one gzip file of scrubbed lines, newest first, either every row or
 * only the last 7 days.
 */
public final class FeedbackPacker implements FeedbackSender.Packer {

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private static final long SEVEN_DAYS_MS = 7L * 24 * 60 * 60 * 1000;

    /** Sizes of one packed file. */
    public static final class Result {
        public final long gzBytes;
        public final long rawBytes;
        public final int lines;

        Result(long gzBytes, long rawBytes, int lines) {
            this.gzBytes = gzBytes;
            this.rawBytes = rawBytes;
            this.lines = lines;
        }
    }

    private final Context appContext;

    public FeedbackPacker(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public FeedbackSender.Packed pack(boolean last7Days, FeedbackSender.Progress progress) throws Exception {
        LogDatabaseHelper db = LogDatabaseHelper.getInstance(appContext);
        int total = db.getStats().totalRows;
        // Long.MIN_VALUE makes the ts >= cutoff test pass for every row when the full log is
        // wanted.
        long cutoff = last7Days ? System.currentTimeMillis() - SEVEN_DAYS_MS : Long.MIN_VALUE;
        File dir = new File(appContext.getCacheDir(), "feedback");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("no feedback dir");
        }
        // createTempFile picks a unique name, so repeated packs do not overwrite each other's
        // files.
        File out = File.createTempFile("feedback_", ".gz", dir);
        FeedbackScrubber scrubber = new FeedbackScrubber();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        // One-element arrays let the lambda update counters, because captured locals must be
        // effectively final. rows[0] counts rows visited and rows[1] counts rows written.
        long[] raw = {0};
        int[] rows = {0, 0};
        try (OutputStream gz = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(out)))) {
            db.forEachLog((id, ts, tag, msg) -> {
                rows[0]++;
                if (ts >= cutoff) {
                    byte[] line = ("[#" + id + "] [" + fmt.format(new Date(ts)) + "] [" + tag + "] "
                            + scrubber.scrub(msg) + "\n").getBytes(StandardCharsets.UTF_8);
                    gz.write(line);
                    raw[0] += line.length;
                    rows[1]++;
                }
                // Percent is measured against the row count taken before the loop. For example,
                // 250 of 1000 rows gives 25 even when those rows were filtered out. min keeps the
                // value at 100 if rows were added meanwhile, and the total > 0 check avoids
                // dividing by zero.
                if (total > 0) progress.onPercent(Math.min(100, rows[0] * 100 / total));
            });
        }
        progress.onPercent(100);
        // The file length is read after try-with-resources has closed the stream, so it includes
        // the gzip trailer.
        return new FeedbackSender.Packed(out, new Result(out.length(), raw[0], rows[1]), last7Days);
    }
}
