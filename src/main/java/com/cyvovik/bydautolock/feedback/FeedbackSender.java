/*
 * Drives one feedback report through packing, a metadata POST and a log upload, resuming a saved
 * upload when the same message is sent again. send first checks the app key, then loads the single
 * Pending from the Store; that record is reused only if it is still resumable and carries the
 * identical message, and otherwise its gzip file and record are discarded. The loop then packs the
 * log, posts the metadata, saves a Pending holding the returned id and upload key, and uploads the
 * gzip file. Depending on the upload response, the loop can get a fresh id once (after a 401
 * upload-key error or a 404) and re-pack once (after a 413 or a bad_format error). Every HTTP call
 * goes through withRetry, and each way out returns one Outcome.
 */
package com.cyvovik.bydautolock.feedback;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Sends a feedback report and can resume an upload interrupted mid-way.
 * Orchestrates ONLY: the HTTP transport, packer, store, clock and sleeper are
 * injected, so retry, 413→7d, re-pack and resume can be exercised against fakes.
 * No Android import.
 *
 * <p>Resume is exactly one saved record.
 */
public final class FeedbackSender {

    /** How long a saved pending upload stays resumable. */
    static final long PENDING_TTL_MS = 55 * 60 * 1000L;
    /** Backoff between attempts 1-3; the 4th failure is final. */
    public static final long[] BACKOFF_MS = { 2000L, 6000L, 18000L };

    /** A server response: HTTP status and body (never null). */
    public static final class Resp {
        public final int code;
        public final String body;
        public Resp(int code, String body) { this.code = code; this.body = body == null ? "" : body; }

        /**
         * Reads the JSON "error" field of the body; a body that is not JSON, or has no such field,
         * yields "".
         */
        String error() {
            try { return new JSONObject(body).optString("error", ""); }
            catch (Exception e) { return ""; }
        }
    }

    /** The two HTTP calls, so retry and re-pack are testable off-device.  An
     *  IOException means no response (timeout, DNS, reset) - retryable. */
    public interface Transport {
        Resp postMeta(String body) throws IOException;
        Resp putLog(long id, String uploadKey, File gz, Progress progress) throws IOException;
    }

    public interface Packer {
        /**
         * last7Days selects packing only the last seven days of the log instead of all of it.
         */
        Packed pack(boolean last7Days, Progress progress) throws Exception;
    }

    public interface MetaBuilder {
        String build(String message, Packed packed);
    }

    public interface Store {
        Pending load();
        void save(Pending p);
        void clear();
    }

    public interface Clock { long now(); }

    public interface Sleeper { void sleep(long ms) throws InterruptedException; }

    public interface Progress { void onPercent(int p); }

    public interface Logger { void log(String line); }

    /** The one saved-and-in-flight report.  Resuming it reuses the same
     *  feedback id; it is never a new report. */
    public static final class Pending {
        public final String message;
        public final long id;
        public final String uploadKey;
        public final String gzPath;
        public final boolean last7Days;
        public final long expiresAtMs;

        public Pending(String message, long id, String uploadKey, String gzPath,
                       boolean last7Days, long expiresAtMs) {
            this.message = message;
            this.id = id;
            this.uploadKey = uploadKey;
            this.gzPath = gzPath;
            this.last7Days = last7Days;
            this.expiresAtMs = expiresAtMs;
        }
    }

    public enum Outcome {
        SENT, FAIL_NO_KEY, FAIL_PACK, FAIL_SIZE, FAIL_INVALID, FAIL_AUTH,
        FAIL_RATE, FAIL_SERVER, FAIL_NET
    }

    public static final class Packed {
        public final File file;
        public final FeedbackPacker.Result result;
        public final boolean last7Days;
        public Packed(File file, FeedbackPacker.Result result, boolean last7Days) {
            this.file = file;
            this.result = result;
            this.last7Days = last7Days;
        }
    }

    private final String appKey;
    /**
     * Ceiling on the packed size; it is compared with Packed.result.gzBytes after every pack.
     */
    private final long maxLogBytes;
    private final Transport transport;
    private final Packer packer;
    private final Store store;
    private final MetaBuilder meta;
    private final Clock clock;
    private final Sleeper sleeper;
    private final Logger logger;

    public FeedbackSender(String appKey, long maxLogBytes, Transport transport, Packer packer,
                          Store store, MetaBuilder meta, Clock clock, Sleeper sleeper, Logger logger) {
        this.appKey = appKey;
        this.maxLogBytes = maxLogBytes;
        this.transport = transport;
        this.packer = packer;
        this.store = store;
        this.meta = meta;
        this.clock = clock;
        this.sleeper = sleeper;
        this.logger = logger;
    }

    /** Whether {@code p} can be re-attached to right now.  Null, incomplete,
     *  expired or missing its gzip file all answer no. */
    public static Pending resumable(Pending p, long nowMs) {
        // Returns p itself when it can be resumed and null in every other case, so callers can use
        // the result as the candidate directly.
        if (p == null || p.gzPath == null || p.uploadKey == null) return null;
        if (nowMs >= p.expiresAtMs) return null;
        if (!new File(p.gzPath).isFile()) return null;
        return p;
    }

    /** Run the send end-to-end; the caller gets one Outcome. */
    public Outcome send(String message, Progress onProgress) {
        if (appKey == null || appKey.isEmpty()) {
            log("FAIL|stage=config|reason=no_app_key");
            return Outcome.FAIL_NO_KEY;
        }
        // A no-op listener stands in for a null one, so the later progress calls need no null
        // checks.
        final Progress progress = onProgress != null ? onProgress : percent -> { };

        Pending pending = store.load();
        Pending candidate = resumable(pending, clock.now());
        // The message must match exactly; otherwise a new text would be sent under a server record
        // created for the old one.
        if (candidate != null && candidate.message != null && candidate.message.equals(message)) {
            log("RESUME|id=" + candidate.id);
        } else {
            // A stale, expired or mismatched record is removed together with its gzip file, so at
            // most one report is ever pending.
            if (pending != null) {
                delete(pending.gzPath);
                store.clear();
            }
            candidate = null;
        }

        // After one restart (401 upload key or 404) a second such failure is final.
        boolean freshChance = true;
        // Limits the loop to one re-pack, just as freshChance limits it to one restart.
        boolean repacked = false;
        while (true) {
            if (candidate == null) {
                Packed packed;
                try {
                    // Packing fills the first half of the progress bar: a packer report of 80 is
                    // shown as 40.
                    packed = packer.pack(false, p -> progress.onPercent(p * 50 / 100));
                    // If the full log compresses to more than maxLogBytes, the log is packed again
                    // with only seven days; if that is still too large, the result is FAIL_SIZE.
                    if (packed.result.gzBytes > maxLogBytes) {
                        log("PACK|over=" + packed.result.gzBytes + "|retry=7d");
                        delete(packed.file);
                        packed = packer.pack(true, p -> progress.onPercent(p * 50 / 100));
                        if (packed.result.gzBytes > maxLogBytes) {
                            delete(packed.file);
                            log("FAIL|stage=pack|reason=too_large_7d|gz=" + packed.result.gzBytes);
                            return Outcome.FAIL_SIZE;
                        }
                    }
                } catch (Exception e) {
                    log("FAIL|stage=pack|reason=" + reason(e));
                    return Outcome.FAIL_PACK;
                }

                String body = meta.build(message, packed);
                // withRetry gives null only when no attempt got any response.
                Resp metaResp = withRetry("meta", () -> transport.postMeta(body));
                // Any status other than 200 or 201 deletes the new gzip file before fail() maps
                // the status to an Outcome.
                if (metaResp == null || (metaResp.code != 201 && metaResp.code != 200)) {
                    delete(packed.file);
                    return fail("meta", metaResp);
                }
                long id;
                String uploadKey;
                try {
                    // A success body without a numeric id or a string uploadKey counts as a server
                    // failure.
                    JSONObject obj = new JSONObject(metaResp.body);
                    id = obj.getLong("id");
                    uploadKey = obj.getString("uploadKey");
                } catch (Exception e) {
                    delete(packed.file);
                    log("FAIL|stage=meta|reason=bad_response");
                    return Outcome.FAIL_SERVER;
                }
                // The record is saved before the upload starts, so an upload cut short can be
                // resumed with the same id until PENDING_TTL_MS (55 minutes) has passed.
                candidate = new Pending(message, id, uploadKey, packed.file.getPath(),
                        packed.last7Days, clock.now() + PENDING_TTL_MS);
                store.save(candidate);
                log("META|id=" + id + "|gz=" + packed.result.gzBytes
                        + "|raw=" + packed.result.rawBytes + "|lines=" + packed.result.lines
                        + "|range=" + (packed.last7Days ? "7d" : "all"));
            }

            // A resumed report skips packing and starts here at 50 percent.
            progress.onPercent(50);
            final File gz = new File(candidate.gzPath);
            final Pending c = candidate;
            // Used only in the SENT log line.
            final long size = Math.max(1, gz.length());
            // The upload fills the second half, with its report clamped to 100: 40 shows as 70,
            // and 150 shows as 100.
            Resp resp = withRetry("upload",
                    () -> transport.putLog(c.id, c.uploadKey, gz,
                            p -> progress.onPercent(50 + Math.min(100, p) * 50 / 100)));

            // 409 counts as sent and is logged with already=1.
            if (resp != null && (resp.code == 200 || resp.code == 201 || resp.code == 409)) {
                delete(candidate.gzPath);
                store.clear();
                progress.onPercent(100);
                log("SENT|id=" + candidate.id + "|gz=" + size + (resp.code == 409 ? "|already=1" : ""));
                return Outcome.SENT;
            }

            String error = resp == null ? "" : resp.error();
            // An unusable upload key or an unknown id drops the record; the first time, the loop
            // packs and posts metadata again to get a new id and key, and the second time it goes
            // to fail(), which maps these codes to FAIL_SERVER.
            if (resp != null && (
                    (resp.code == 401 && ("bad_upload_key".equals(error)
                            || "upload_key_expired".equals(error))) || resp.code == 404)) {
                delete(candidate.gzPath);
                store.clear();
                if (freshChance) {
                    freshChance = false;
                    log("RESTART|id=" + candidate.id + "|http=" + resp.code + "|error=" + error);
                    candidate = null;
                    continue;
                }
                return fail("upload", resp);
            }
            // A 413 re-packs only if the current pack is not already seven days, and a bad_format
            // error re-packs with either range, both at most once.
            if (resp != null && !repacked
                    && (resp.code == 413 && !candidate.last7Days
                        || resp.code == 400 && "bad_format".equals(error))) {
                repacked = true;
                // A 413 forces the seven-day range, while bad_format keeps whatever range the
                // record already had.
                boolean sevenDays = resp.code == 413 || candidate.last7Days;
                final Packed packed;
                try {
                    packed = packer.pack(sevenDays, p -> progress.onPercent(p * 50 / 100));
                } catch (Exception e) {
                    log("FAIL|stage=repack|reason=" + reason(e));
                    return Outcome.FAIL_PACK;
                }
                // The old file is deleted only after the new pack succeeds; if packing throws, the
                // saved record and its file are left in place.
                delete(candidate.gzPath);
                if (packed.result.gzBytes > maxLogBytes) {
                    delete(packed.file);
                    store.clear();
                    log("FAIL|stage=repack|reason=too_large|gz=" + packed.result.gzBytes);
                    return Outcome.FAIL_SIZE;
                }
                // The id, upload key and original expiry carry over, so a re-pack does not extend
                // the time the record stays resumable.
                candidate = new Pending(candidate.message, candidate.id, candidate.uploadKey,
                        packed.file.getPath(), packed.last7Days, candidate.expiresAtMs);
                store.save(candidate);
                log("REPACK|id=" + candidate.id + "|http=" + resp.code
                        + "|range=" + (sevenDays ? "7d" : "all"));
                continue;
            }

            // Auth, invalid and size failures discard the record; network, rate and server
            // failures keep it, so a later send with the same message resumes it.
            Outcome outcome = fail("upload", resp);
            if (outcome == Outcome.FAIL_AUTH || outcome == Outcome.FAIL_INVALID
                    || outcome == Outcome.FAIL_SIZE) {
                delete(candidate.gzPath);
                store.clear();
            }
            return outcome;
        }
    }

    private interface Call { Resp run() throws IOException; }

    /**
     * Makes at most four attempts (BACKOFF_MS.length + 1), sleeping 2 s, 6 s and 18 s between
     * them, with no sleep after the last. It returns the last response even if that one was
     * retryable, or null if it got none. When interrupted, it restores the thread's interrupt flag
     * and returns at once.
     */
    private Resp withRetry(String stage, Call call) {
        Resp last = null;
        for (int attempt = 0; attempt <= BACKOFF_MS.length; attempt++) {
            try {
                last = call.run();
                if (!retryable(last)) return last;
                log("RETRY|stage=" + stage + "|attempt=" + (attempt + 1)
                        + "|http=" + last.code);
            } catch (IOException e) {
                last = null;
                log("RETRY|stage=" + stage + "|attempt=" + (attempt + 1) + "|io=" + reason(e));
            }
            if (attempt < BACKOFF_MS.length) {
                try { sleeper.sleep(BACKOFF_MS[attempt]); }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return last;
                }
            }
        }
        return last;
    }

    /** Only no-response, a 5xx/408, or upload_incomplete are worth repeating. */
    static boolean retryable(Resp r) {
        if (r == null) return true;
        // 400 is retried only with error upload_incomplete; every other 4xx, including 429, is
        // returned to the caller at once.
        return r.code >= 500 || r.code == 408
                || (r.code == 400 && "upload_incomplete".equals(r.error()));
    }

    /**
     * A 403, or a 401 whose error is bad_key, gives FAIL_AUTH; a 401 with any other error gives
     * FAIL_SERVER, and a 411 counts as invalid, like a 400.
     */
    private Outcome fail(String stage, Resp r) {
        Outcome out;
        if (r == null) out = Outcome.FAIL_NET;
        else if (r.code == 401 || r.code == 403) out = "bad_key".equals(r.error())
                || r.code == 403 ? Outcome.FAIL_AUTH : Outcome.FAIL_SERVER;
        else if (r.code == 429) out = Outcome.FAIL_RATE;
        else if (r.code == 413) out = Outcome.FAIL_SIZE;
        else if (r.code == 400 || r.code == 411) out = Outcome.FAIL_INVALID;
        else out = Outcome.FAIL_SERVER;
        log("FAIL|stage=" + stage + "|http=" + (r == null ? "io" : r.code)
                + "|error=" + (r == null ? "" : r.error()) + "|outcome=" + out);
        return out;
    }

    /** Prefixes every line with OBS|FEEDBACK| before handing it to the logger. */
    private void log(String line) {
        if (logger != null) logger.log("OBS|FEEDBACK|" + line);
    }

    private static String reason(Throwable t) {
        // Replaces pipes and newlines so the exception text cannot break the pipe-separated fields
        // of the log line.
        return (t.getClass().getSimpleName() + ":" + t.getMessage())
                .replace('|', '/').replace('\n', ' ');
    }

    private static void delete(File f) {
        // The result of File.delete is ignored; a file that cannot be deleted is simply left
        // behind.
        if (f != null && f.exists()) f.delete();
    }

    private static void delete(String path) {
        if (path != null) delete(new File(path));
    }
}
