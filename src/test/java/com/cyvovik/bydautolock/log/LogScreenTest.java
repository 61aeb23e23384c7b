/*
 * Checks that the log screen lists the entries LogManager wrote, narrows them with its filter
 * chips and shares a copy with secrets masked. Before each test, writeLogs empties the log
 * database, turns debug logging on and flushes two entries to disk. Each test then opens
 * LogActivity through openLogScreen, which polls until the list has loaded. Each test must open
 * the screen, because closeScreen tears down the activity through controller after every test.
 */
package com.cyvovik.bydautolock.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.ui.LogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The log screen lists, filters and shares what LogManager wrote. */
@RunWith(RobolectricTestRunner.class)
public class LogScreenTest {

    /**
     * Application context, used for the log database, StorageManager and the cache directory the
     * share writes into.
     */
    private Context context;
    private ActivityController<LogActivity> controller;

    @Before
    public void writeLogs() {
        context = RuntimeEnvironment.getApplication();
        // The app's start-up health marker runs while debug logging is still off.
        LogManager.flushBlocking(5000);
        LogDatabaseHelper.getInstance(context).clearLogs();
        // Turned on before the two writes below, which both tests expect to find.
        new StorageManager(context).setDebugLoggingEnabled(true);
        LogManager.log("Scan", "BLE RSSI -61 dBm");
        // Carries a PIN and a MAC address, so the share test can check that both are masked in the
        // file.
        LogManager.log("Cmd", "도어 잠금 명령 pin=1234 mac AA:BB:CC:DD:EE:FF");
        // Set-up fails here if the entries are not written within 5 seconds, instead of the list
        // test later seeing an empty screen.
        assertTrue(LogManager.flushBlocking(5000));
    }

    /**
     * The list loads in the background, so the loop sleeps 20 ms and idles the main looper up to
     * 100 times, about 2 seconds, until an item shows. It returns even if the list is still empty
     * and leaves that to the caller's assertions.
     */
    private LogActivity openLogScreen() throws InterruptedException {
        controller = Robolectric.buildActivity(LogActivity.class).setup();
        LogActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.rv_system_logs);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** An open AppCompat screen would be recreated by a later test's night-mode change. */
    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    @Test
    public void listsWrittenEntriesAndChipFilters() throws Exception {
        LogActivity activity = openLogScreen();
        RecyclerView list = activity.findViewById(R.id.rv_system_logs);
        // The two entries from writeLogs.
        assertEquals(2, list.getAdapter().getItemCount());

        // The signal chip keeps one of the two entries, and the network chip after it keeps none.
        activity.findViewById(R.id.chip_filter_signal).performClick();
        // Lets the click's list update run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());

        activity.findViewById(R.id.chip_filter_network).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void shareWritesRedactedFileUnderCacheLogs() throws Exception {
        LogActivity activity = openLogScreen();
        activity.findViewById(R.id.btn_log_share).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share must have written exactly one file under cache/logs. If it wrote nothing,
        // listFiles returns null and this line throws.
        File[] files = new File(context.getCacheDir(), "logs").listFiles();
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The four-digit PIN becomes a length marker and the MAC address becomes a placeholder,
        // and neither raw value may remain.
        assertTrue(text.contains("pin=<redacted:len4>"));
        assertTrue(text.contains("<mac>"));
        assertFalse(text.contains("1234"));
        assertFalse(text.contains("AA:BB:CC"));
    }
}
