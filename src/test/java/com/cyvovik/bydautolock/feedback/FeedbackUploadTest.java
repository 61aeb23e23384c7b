/*
 * Exercises FeedbackActivity against a local feedback server. A test writes log rows, types a
 * message, taps send and then inspects what the server received. send() points the uploader at the
 * server through two system properties and polls until the upload finishes. freshSingletons resets
 * the uploader and log-database singletons before each test. tearDown closes the screen, stops the
 * server and clears the properties. The checks cover message trimming, log scrubbing, newest-first
 * order, the empty-message toast, and dropping old rows when the upload is over the server's
 * limit.
 */
package com.cyvovik.bydautolock.feedback;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.log.LogDatabaseHelper;
import com.cyvovik.bydautolock.stubs.FeedbackServerStandIn;
import com.cyvovik.bydautolock.ui.FeedbackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class FeedbackUploadTest {

    /**
     * Taken per test instance, matching the fresh Application each test gets.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private FeedbackServerStandIn server;
    private ActivityController<FeedbackActivity> screen;

    private FeedbackActivity send(long serverLimit, String text) throws Exception {
        // The same key is handed to the server and to the app. serverLimit sets how large an
        // upload the server accepts: 1 << 20 accepts everything, and 2000 forces the oversize
        // path.
        server = new FeedbackServerStandIn("app-key-1", serverLimit);
        System.setProperty("bydautolock.feedback.url", server.url());
        System.setProperty("bydautolock.feedback.key", "app-key-1");
        screen = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity a = screen.get();
        ((EditText) a.findViewById(R.id.et_feedback)).setText(text);
        a.findViewById(R.id.btn_feedback_send).performClick();
        FeedbackUploader up = FeedbackUploader.get(ctx);
        // Polls up to 200 times at 50 ms, about 10 s, idling the main looper on each pass so
        // callbacks posted by the upload run. It stops as soon as the uploader is no longer
        // running.
        for (int i = 0; i < 200 && up.isRunning(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return a;
    }

    private static List<String> lines(byte[] gz) throws Exception {
        // The uploaded log is gzip-compressed UTF-8 text, one entry per line.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new ByteArrayInputStream(gz)), StandardCharsets.UTF_8))) {
            // Drops the "[#id] [time] [tag] " prefix, leaving the scrubbed message.
            return r.lines().map(l -> l.replaceFirst("^\\[#\\d+] \\[[^]]+] \\[[^]]+] ", ""))
                    .collect(Collectors.toList());
        }
    }

    @After
    public void tearDown() {
        // Every test calls send(), which sets both fields used here.
        screen.pause().stop().destroy();
        server.stop();
        System.clearProperty("bydautolock.feedback.url");
        System.clearProperty("bydautolock.feedback.key");
    }

    /** Robolectric keeps static fields between tests while each test gets a fresh Application. */
    @Before
    public void freshSingletons() throws Exception {
        // The previous helper's database is closed before its reference is cleared, so no open
        // connection is left behind.
        LogDatabaseHelper.getInstance(ctx).close();
        for (Class<?> c : new Class<?>[]{FeedbackUploader.class, LogDatabaseHelper.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // Clearing the static instance makes the next getInstance build a fresh object bound
            // to this test's Application.
            f.set(null, null);
        }
    }

    @Test
    public void sendsMessageAndScrubbedLogsThenCloses() throws Exception {
        LogDatabaseHelper db = LogDatabaseHelper.getInstance(ctx);
        // The six-character token value must come back as "<redacted:len6>", and the MAC is
        // reduced to its last two bytes.
        db.insertLog("AutoLockService", "login token=abc123 ok");
        db.insertLog("DEV", "scan AA:BB:CC:DD:EE:FF rssi=-60");

        // Leading spaces and the trailing CRLF must be trimmed from the message.
        FeedbackActivity a = send(1 << 20, "  Door stayed locked\r\n");

        assertTrue(a.isFinishing());
        FeedbackServerStandIn.Report r = server.reports.get(1L);
        assertEquals("Door stayed locked", r.message);
        // The scan row was inserted last but comes first, so the log is sent newest first.
        assertEquals(Arrays.asList("scan <mac:EE:FF> rssi=-60", "login token=<redacted:len6> ok"),
                lines(r.log));
    }

    @Test
    public void emptyMessageShowsToastAndSendsNothing() throws Exception {
        FeedbackActivity a = send(1 << 20, " \n\t ");

        // A message made only of whitespace counts as empty. The screen stays open and no report
        // is sent.
        assertEquals(a.getString(R.string.feedback_err_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(server.reports.isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test
    public void oversizeUploadIsRepackedToLastSevenDays() throws Exception {
        LogDatabaseHelper db = LogDatabaseHelper.getInstance(ctx);
        // Ten days back in milliseconds: 10 × 24 × 60 × 60 × 1000 = 864,000,000.
        long old = System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000;
        // The fixed seed yields the same letters each run. 300 rows of 80 random letters (24,000
        // characters) compress poorly, so the full upload exceeds the 2000-byte limit.
        Random rnd = new Random(7);
        for (int i = 0; i < 300; i++) {
            StringBuilder s = new StringBuilder();
            for (int j = 0; j < 80; j++) s.append((char) ('a' + rnd.nextInt(26)));
            db.insertLog(old, "AutoLockService", s.toString());
        }
        db.insertLog("AutoLockService", "recent one");
        db.insertLog("AutoLockService", "recent two");

        FeedbackActivity a = send(2000, "Too big");

        assertTrue(a.isFinishing());
        assertEquals(1, server.reports.size());
        // One report arrives, holding only the two recent rows, newest first.
        assertEquals(Arrays.asList("recent two", "recent one"), lines(server.reports.get(1L).log));
    }
}
