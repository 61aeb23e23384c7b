package com.cyvovik.bydautolock.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvovik.bydautolock.BuildConfig;
import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.stubs.UpdateServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class UpdateBannerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void homeShowsNewerVersionFromServer() throws Exception {
        Path file = tmp.newFile("update.properties").toPath();
        Files.writeString(file, "versionCode=" + (BuildConfig.VERSION_CODE + 1)
                + "\nversionName=3.8-beta\nnews=잠금 안정성 개선\n");
        try (UpdateServerStandIn server = new UpdateServerStandIn(file)) {
            System.setProperty("bydautolock.update.url", server.url());
            StorageManager sm = new StorageManager(RuntimeEnvironment.getApplication());
            sm.setHasCredentials(true);
            sm.setSelectedVin("LGXCE4CB0R0000001");
            sm.setOnboardingSkipped(true);
            sm.setLastSeenVersionCode(BuildConfig.VERSION_CODE);

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity home = controller.get();
            View banner = home.findViewById(R.id.layout_update_banner);
            for (int i = 0; i < 100 && banner.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("새 버전 v3.8(" + (BuildConfig.VERSION_CODE + 1) + ") 사용 가능",
                    ((TextView) home.findViewById(R.id.tv_update_banner)).getText().toString());
            controller.pause().stop().destroy();
        }
    }
}
