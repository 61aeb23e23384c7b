package com.cyvovik.bydautolock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.SeekBar;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.service.AutoLockForegroundService;
import com.cyvovik.bydautolock.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Thresholds are saved, and the running service restarted, only with at least 10 dB between them. */
@RunWith(RobolectricTestRunner.class)
public class SettingThresholdActivityTest {

    @Test
    public void savesValidThresholdsAndRefusesNarrowGap() {
        Application app = RuntimeEnvironment.getApplication();
        StorageManager storage = new StorageManager(app);
        storage.setServiceEnabled(true);
        ActivityController<SettingThresholdActivity> controller =
                Robolectric.buildActivity(SettingThresholdActivity.class).setup();
        SettingThresholdActivity screen = controller.get();
        SeekBar unlock = screen.findViewById(R.id.sb_unlock);
        SeekBar lock = screen.findViewById(R.id.sb_lock);

        unlock.setProgress(-75 - -90);
        lock.setProgress(-80 - -100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_hysteresis_warning).getVisibility());
        screen.findViewById(R.id.btn_save).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(-70, storage.getUnlockRssi());
        assertEquals("작동거리는 간섭을 피해 10 이상 설정되어야 합니다.", ShadowToast.getTextOfLatestToast());

        lock.setProgress(-88 - -100);
        screen.findViewById(R.id.btn_save).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(-75, storage.getUnlockRssi());
        assertEquals(-88, storage.getLockRssi());
        assertEquals(AutoLockForegroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void deniedScanPermissionIsNotAskedAgainOnResume() {
        ActivityController<SettingThresholdActivity> controller =
                Robolectric.buildActivity(SettingThresholdActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertNotNull(asked);
        // Closing the system dialog with a denial resumes the screen.
        controller.pause().resume();
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
        controller.pause().stop().destroy();
    }
}
