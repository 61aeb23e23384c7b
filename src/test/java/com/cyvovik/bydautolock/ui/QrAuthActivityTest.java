/*
 * Runs QrAuthActivity's QR sign-in against CloudStandIn and CarBleStandIn. setUp registers an
 * account and a car with a BLE MAC, starts the car's BLE side, grants BLUETOOTH_CONNECT and clicks
 * through to the generate button. Each test taps generate, decodes the QR bitmap on screen back to
 * its uuid, and then either approves that uuid in the cloud or lets it expire. Progress is read
 * from the ViewFlipper's displayed child, and waitFor advances the main looper until the expected
 * page shows.
 */
package com.cyvovik.bydautolock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.stubs.CarBleStandIn;
import com.cyvovik.bydautolock.stubs.CloudStandIn;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The QR sign-in screen against the cloud stand-in and the car stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QrAuthActivityTest {
    private static final String USER = "driver@example.com";
    private static final String VIN = "LGXCE4CB0R0000001";

    /**
     * These three fields are rebuilt for each test by setUp and released by tearDown.
     */
    private CloudStandIn cloud;
    private CloudStandIn.Vehicle car;
    private ActivityController<QrAuthActivity> screen;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start();
        System.setProperty("bydautolock.api.url", cloud.url());
        cloud.addAccount(USER, "pw", "1234");
        car = cloud.addVehicle(USER, VIN, "BYD SEALION 7", "12가3456", "C0:11:22:33:44:55");
        CarBleStandIn.start(cloud, VIN);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        screen = Robolectric.buildActivity(QrAuthActivity.class).setup();
        // Four clicks on the next button take the screen past its tutorial before any test starts.
        for (int i = 0; i < 4; i++) screen.get().findViewById(R.id.qrTutNext).performClick();
    }

    @After
    public void tearDown() {
        // The activity goes through pause, stop and destroy first; only then is the cloud server
        // closed.
        screen.pause().stop().destroy();
        cloud.close();
    }

    @Test
    public void approvedQrSavesKeyAndReachesReady() throws Exception {
        screen.get().findViewById(R.id.qrGenButton).performClick();
        String uuid = shownQr();

        // Approving the uuid for this user and VIN lets the flow go on to the done page, which is
        // index 4.
        cloud.approveQr(uuid, USER, VIN);
        waitFor("done page", () -> page() == 4);
        StorageManager storage = new StorageManager(RuntimeEnvironment.getApplication());
        // The digital key and the MAC that the cloud holds for the car are exactly what the screen
        // saved.
        assertEquals(car.dkey, storage.getBleDk());
        assertEquals(car.bleMac, storage.getBleMacAddress());
    }

    @Test
    public void expiredQrShowsErrorAndRetryShowsNewQr() throws Exception {
        // A TTL of zero makes the QR expire at once, so the screen lands on the error page (index
        // 3) showing the expired-QR string.
        cloud.qrTtlMillis = 0;
        screen.get().findViewById(R.id.qrGenButton).performClick();
        String first = shownQr();
        waitFor("expired error", () -> page() == 3 && screen.get().getString(R.string.qr_auth_error_qr_expired)
                .equals(((TextView) screen.get().findViewById(R.id.qrAuthStatus)).getText().toString()));

        // Restoring a TTL of 120 000 ms (two minutes) keeps the retried QR valid.
        cloud.qrTtlMillis = 120_000L;
        screen.get().findViewById(R.id.qrAuthRetryButton).performClick();
        String second = shownQr();
        // A different uuid shows that retry asked the cloud for a new QR rather than redrawing the
        // old one.
        assertTrue(!first.equals(second));
    }

    /** Reads the shown QR as the official app would; returns its uuid. */
    private String shownQr() throws Exception {
        // Page 2 is the QR page. The drawable is also checked, so the bitmap is read only once the
        // image has been set.
        waitFor("QR page", () -> page() == 2
                && ((ImageView) screen.get().findViewById(R.id.qrAuthImage)).getDrawable() != null);
        Bitmap b = ((BitmapDrawable) ((ImageView) screen.get().findViewById(R.id.qrAuthImage)).getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource takes.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The PURE_BARCODE hint tells ZXing that the image holds only the code, unrotated and
        // without noise, which fits a generated bitmap.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertTrue(text, text.startsWith("watchQRCode://"));
        // Stripping the scheme prefix leaves the uuid that CloudStandIn issued.
        return text.substring("watchQRCode://".length());
    }

    private int page() {
        return ((ViewFlipper) screen.get().findViewById(R.id.qrAuthFlipper)).getDisplayedChild();
    }

    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The loop runs up to 400 rounds, each advancing the main looper by 250 ms and sleeping 10
        // ms of real time. That gives 100 s of looper time, enough for timers, in about 4 s of
        // real time; reaching the end fails with the given name.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }
}
