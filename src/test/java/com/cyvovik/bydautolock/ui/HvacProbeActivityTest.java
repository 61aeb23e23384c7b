package com.cyvovik.bydautolock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
            assertTrue(signedIn.await(10, TimeUnit.SECONDS));
            new StorageManager(RuntimeEnvironment.getApplication()).setSelectedVin(car.vin);

            ActivityController<HvacProbeActivity> screen = Robolectric.buildActivity(HvacProbeActivity.class).setup();
            HvacProbeActivity probe = screen.get();
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < 100 && !texts.contains("에어컨: 켜짐"); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                texts.clear();
                collect(probe.getWindow().getDecorView(), texts);
            }
            assertTrue(texts.toString(), texts.contains("에어컨: 켜짐"));
            assertTrue(texts.toString(), texts.contains("실내 온도 24.5°C"));
            screen.pause().stop().destroy();
        }
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
