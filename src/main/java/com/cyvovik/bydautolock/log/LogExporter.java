package com.cyvovik.bydautolock.log;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cyvovik.bydautolock.BuildConfig;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 로그 txt 내보내기 + 공유.
 * DB에 저장된 로그를 분석할 수 있게 텍스트 파일로 뽑는다.
 *
 * 설계:
 *   - 전체 내보내기는 forEachLog 콜백으로 한 줄씩 바로 파일에 쓴다 (전부 메모리에 올리지 않음).
 *   - 파일은 한 번만 만들고 헤더+행 전부 쓴 뒤 공유.
 *   - 헤더에 앱버전/단말/내보낸시각/통계/현재 RSSI를 남긴다.
 *
 * 보안: txt에 민감한 값이 들어갈 수 있으니
 *       앱 내부 cache/logs에만 쓰고 FileProvider로 공유.
 *       공유 인텐트에 read permission을 줘서 받는 앱까지만 읽히게. 7일 지난 옛 로그는 내보낼 때 정리.
 */
public final class LogExporter {

    /** 파일 쓰기 버퍼 크기. */
    private static final int     BUFFER_SIZE            = 64 * 1024;
    /** 임시 로그 파일 보관 기간. 옛 파일이 cache에 계속 쌓이지 않게. */
    private static final long    CACHE_FILE_MAX_AGE_MS  = 7L * 24 * 60 * 60 * 1000; // 일주일

    private LogExporter() { /* static util, 인스턴스화 금지 */ }

    // ────────────────────────────────────────────
    // [A] 즉시 공유: 이미 메모리에 있는 행만 문자열 변환
    // ────────────────────────────────────────────
    public static void shareAsTxt(Context context, List<LogEntry> entries, String filterLabel) {
        // A null or empty list only shows a toast. No file is created in cache.
        if (entries == null || entries.isEmpty()) {
            Toast.makeText(context, "보낼 로그가 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // This also deletes export files older than 7 days before it picks the new file name.
            File outFile = createExportFile(context);
            int devCount = 0;
            // Only rows tagged exactly "DEV" count as raw. Every other row counts as an event, so
            // event = size - dev.
            for (LogEntry e : entries) if ("DEV".equals(e.getTag())) devCount++;
            // Closing the writer flushes the 64 KB buffer. Sharing must come after the close, or
            // the file can reach the receiver truncated, or with length 0, which sharePreparedFile
            // rejects.
            try (BufferedWriter bw = openWriter(outFile)) {
                writeHeader(context, bw, entries.size(), devCount, entries.size() - devCount,
                        filterLabel, null);
                // SimpleDateFormat is not thread-safe, so each export makes its own instance and
                // uses it only in this loop.
                SimpleDateFormat lineFmt = lineFormat();
                for (LogEntry e : entries) {
                    writeLine(bw, lineFmt, e.getId(), e.getTimestamp(), e.getTag(), e.getMessage());
                }
            }
            sharePreparedFile(context, outFile);
        } catch (Exception e) {
            Toast.makeText(context, "로그 내보내기 실패: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ────────────────────────────────────────────
    // [B] 전체 내보내기: 파일로 다 떨어뜨리고 File을 돌려줌 (백그라운드 스레드에서 호출할 것)
    //     DB를 한 번만 스캔. 로그가 없으면 null, 실패하면 예외 던짐.
    // ────────────────────────────────────────────
    public static File exportAllAsTxt(Context context, String filterLabel) throws Exception {
        LogDatabaseHelper dbHelper = LogDatabaseHelper.getInstance(context);
        // 헤더 통계도 한 번에 가져옴
        LogDatabaseHelper.Stats stats = dbHelper.getStats();
        // This is checked before createExportFile, so an empty DB leaves no file behind and the
        // caller gets null.
        if (stats.totalRows == 0) return null;

        File outFile = createExportFile(context);
        // The file is returned only after this block closes, so the caller never sees a
        // half-flushed file.
        try (BufferedWriter bw = openWriter(outFile)) {
            writeHeader(context, bw, stats.totalRows, stats.devRows, stats.eventRows,
                    filterLabel, stats);
            SimpleDateFormat lineFmt = lineFormat();
            // 스캔 1번, 콜백으로 한 줄씩 스트리밍 기록
            dbHelper.forEachLog((id, ts, tag, msg) -> writeLine(bw, lineFmt, id, ts, tag, msg));
        }
        return outFile;
    }

    // ────────────────────────────────────────────
    // [C] 준비된 파일을 공유 인텐트로 (UI 스레드에서 호출)
    // ────────────────────────────────────────────
    public static void sharePreparedFile(Context context, File outFile) {
        if (outFile == null || !outFile.exists() || outFile.length() == 0) {
            Toast.makeText(context, "보낼 로그가 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // 패키지명 + ".fileprovider" authority 기준.
            Uri contentUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    outFile
            );

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/octet-stream");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "BYD AutoLock 로그");

            // 읽기 권한. ClipData도 같이 달아줘야 수신 쪽에서 권한이 안정적으로 붙는다.
            shareIntent.setClipData(ClipData.newRawUri(null, contentUri));
            // This grants read only. The receiving app cannot write to the file.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(Intent.createChooser(shareIntent, "로그 보내기 (오픈톡방 선택)"));
        } catch (Exception e) {
            Toast.makeText(context, "로그 공유 실패: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ────────────────────────────────────────────
    // 내부 헬퍼
    // ────────────────────────────────────────────

    private static File createExportFile(Context context) throws Exception {
        // cache/logs 디렉터리 생성
        File logDir = new File(context.getCacheDir(), "logs");
        // The exists() check comes first because mkdirs() also returns false when the directory is
        // already there.
        if (!logDir.exists() && !logDir.mkdirs()) {
            throw new IllegalStateException("로그 임시 폴더를 만들 수 없습니다.");
        }
        // 옛 파일 정리 (7일 넘은 건 지움 - 계속 쌓이지 않게)
        pruneOldExports(logDir);

        // Names have one-second resolution. Two exports in the same second get the same name, and
        // FileOutputStream truncates, so the second export replaces the first.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(logDir, "byd_log_" + timestamp + ".txt");
    }

    private static BufferedWriter openWriter(File outFile) throws Exception {
        // UTF-8 is set explicitly so the Korean header text is encoded the same way whatever the
        // platform default is.
        return new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(outFile), StandardCharsets.UTF_8),
                BUFFER_SIZE
        );
    }

    /**
     * 파일 맨 위에 붙는 컨텍스트 블록.
     * stats가 null이면(즉석 내보내기) 행 수만, 아니면 DB 크기와 oldest/newest까지.
     */
    private static void writeHeader(Context context, BufferedWriter bw,
                                    int rowCount, int devRows, int eventRows,
                                    String filterLabel,
                                    LogDatabaseHelper.Stats stats) throws Exception {
        // 앱 버전
        String appVer = "?";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null. String concatenation would then print "null".
            appVer = pi.versionName;
        } catch (Exception ignored) { /* 버전 못 읽어도 무시 - 로그는 내보내야 함 */ }

        bw.write("=== BYD AutoLock 로그 ===\n");
        bw.write("앱 " + appVer + " (vc" + BuildConfig.VERSION_CODE + ")"
                + " / " + Build.MANUFACTURER + " " + Build.MODEL
                + " / Android " + Build.VERSION.RELEASE
                + " / 내보냄 " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())
                + " / " + rowCount + "행 (event " + eventRows + " / raw " + devRows + ")"
                + (filterLabel != null && !filterLabel.isEmpty() ? (" / " + filterLabel) : ""));
        // 로그 저장 상태: 아직 DB에 안 쓰인 건수와 실패 건수
        bw.write("\n로그 쓰기 · pending " + LogManager.pendingWrites()
                + " / failed " + LogManager.failedWrites());
        // describe has no leading separator and pressureDetail starts with '|'. Neither one
        // throws, so this line cannot abort the header.
        bw.write("\n센서 · " + SensorInventory.describe(context)
                + SensorInventory.pressureDetail(context));
        if (stats != null) {
            bw.write("\nDB · " + stats.databaseBytes + " bytes / oldest " + stats.oldestTimestamp
                    + " / newest " + stats.newestTimestamp);
        }
        // 현재 저장된 RSSI 설정을 같이 남김
        try {
            // If StorageManager fails partway through, the header can end up with the distance
            // line but no car model line.
            StorageManager sm = new StorageManager(context);
            int unlockRssi = sm.getUnlockRssi();
            int lockRssi   = sm.getLockRssi();
            // The gap is unlock minus lock. For example, unlock -60 and lock -75 give a gap of 15.
            bw.write("\n작동거리 · 해제 " + unlockRssi + " / 잠금 " + lockRssi
                    + " (간격 " + (unlockRssi - lockRssi) + ")");
            // 차종
            String car = sm.getCarModel();
            bw.write("\n차종 · " + (car != null && !car.isEmpty() ? car : "미선택"));
        } catch (Exception ignored) { /* StorageManager 못 열어도 로그 내보내는 게 우선 */ }
        // The header lines start with "\n" rather than ending with one, so this separator supplies
        // the newline before the first row.
        bw.write("\n----------------------------------------\n");
    }

    /** 한 줄의 시간 포맷 (로컬 시간, 밀리초까지). */
    private static SimpleDateFormat lineFormat() {
        // The format has no year and uses the device's local time zone.
        return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    }

    /** 한 줄 포맷 - #id, 로컬 시간, RAW/카테고리, 메시지. */
    private static void writeLine(BufferedWriter bw, SimpleDateFormat lineFmt,
                                  long id, long timestamp, String tag, String message) throws IOException {
        // A null message becomes "" so that categorizing and scrubbing always get a string.
        if (message == null) message = "";
        String tagTxt = "DEV".equals(tag) ? "RAW" : LogCategory.of(message).label;
        // Only the message is scrubbed. Newlines inside a message are not escaped, so one entry
        // can span several lines.
        bw.write("[#" + id + "] [" + lineFmt.format(new Date(timestamp)) + "] [" + tagTxt + "] "
                + LogRedaction.scrub(message) + "\n");
    }

    /** cache/logs에서 7일 지난 export 파일 삭제. 실패해도 그냥 넘어감. */
    private static void pruneOldExports(File logDir) {
        File[] files = logDir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null) return;
        long cutoff = System.currentTimeMillis() - CACHE_FILE_MAX_AGE_MS;
        for (File f : files) {
            // Age comes from the modification time. Any file in logs/ is removed, not only
            // byd_log_ files, and a failed delete is ignored.
            if (f.isFile() && f.lastModified() < cutoff) {
                f.delete();
            }
        }
    }
}
