/*
 * Logs in against CloudStandIn, stores the selected VIN, opens HvacProbeActivity and reads back
 * the texts it shows. The first reading is taken with the climate on and a set inside temperature.
 * The second comes after the car goes offline and the re-query button is clicked. The cloud
 * answers on other threads, so shown polls the view tree while running the main looper until the
 * expected line appears.
 */
package com.cyvovik.bydautolock.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydConfig;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.stubs.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The climate probe reads the car's climate state from the cloud and shows it. */
@RunWith(RobolectricTestRunner.class)
public class HvacProbeActivityTest {

    @Test
    public void showsClimateStateFromCloud() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start()) {
            cloud.addAccount("driver@example.com", "pw", "1234");
            CloudStandIn.Vehicle car = cloud.addVehicle("driver@example.com", "LGXCE4CB0R0000001",
                    "BYD SEALION 7", "12가3456", null);
            car.climateOn = true;
            car.insideTemp = 24.5;
            System.setProperty("bydautolock.api.url", cloud.url());
            BydServiceHolder.init(BydConfig.fromRegion("KR"));
            CountDownLatch signedIn = new CountDownLatch(1);
            BydServiceHolder.getInstance().login("driver@example.com", "pw", new BydApiCallback<String>() {
                @Override public void onSuccess(String userId) { signedIn.countDown(); }
                @Override public void onError(String errorMessage, Exception exception) { }
            });
            // Only onSuccess counts down, so a failed login leaves the latch at one and the 10 s
            // await fails the test.
            assertTrue(signedIn.await(10, TimeUnit.SECONDS));
            // The VIN is stored before the screen is built, so it is already in place when the
            // screen starts.
            new StorageManager(RuntimeEnvironment.getApplication()).setSelectedVin(car.vin);

            ActivityController<HvacProbeActivity> screen = Robolectric.buildActivity(HvacProbeActivity.class).setup();
            HvacProbeActivity probe = screen.get();
            List<String> texts = shown(probe, "에어컨: 켜짐");
            // The temperature line is checked in the same snapshot in which the climate line was
            // found.
            assertTrue(texts.toString(), texts.contains("실내 온도 24.5°C"));

            // Offline, the car reports no climate: its default temperature is no reading.
            car.online = false;
            // The walk clicks every button whose label matches the re-query text, asking for a
            // fresh reading now that the car is offline.
            clickProbe(probe.getWindow().getDecorView());
            texts = shown(probe, "에어컨: 미보고");
            assertTrue(texts.toString(), texts.contains("실내 온도 미보고"));
            // The activity is taken through its full teardown while the cloud is still open.
            screen.pause().stop().destroy();
        }
    }

    private static List<String> shown(HvacProbeActivity probe, String expected) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        // The loop runs up to 100 rounds of 50 ms, about 5 s. Each round clears and rebuilds the
        // list, so texts from an earlier draw never satisfy the check.
        for (int i = 0; i < 100 && !texts.contains(expected); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            texts.clear();
            collect(probe.getWindow().getDecorView(), texts);
        }
        // On timeout, the failure message lists every text seen in the last round.
        assertTrue(texts.toString(), texts.contains(expected));
        return texts;
    }

    private static void clickProbe(View v) {
        // contentEquals compares against the button's CharSequence directly. The whole tree is
        // walked, so every matching button is clicked, not just the first.
        if (v instanceof Button && "다시 조회".contentEquals(((Button) v).getText())) v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickProbe(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void collect(View v, List<String> out) {
        // Buttons are TextViews too, so their labels are collected. No visibility check is made,
        // so hidden texts are included.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
