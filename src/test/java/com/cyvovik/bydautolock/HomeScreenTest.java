/*
 * Drives MainActivity under Robolectric against the car, cloud and storage fixtures from
 * ServiceTestBase. It checks that the home screen shows the car's lock state and battery, and that
 * each choice made on it is written back to storage. Each test opens the screen through open(),
 * which keeps the controller in home so closeHome can take it down afterwards. After a spinner
 * selection, tests idle the main looper before reading storage.
 */
package com.cyvovik.bydautolock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvovik.bydautolock.service.ServiceTestBase;
import com.google.android.material.slider.RangeSlider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The home screen after sign-in: the car's status, and the choices it stores. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends ServiceTestBase {
    /**
     * Controller of the screen this test opened. It stays null until open() runs, and then
     * closeHome has nothing to close.
     */
    private ActivityController<MainActivity> home;

    private MainActivity open() {
        // setup() runs the activity through create, start, postCreate, resume and visible. The
        // views are therefore laid out and their listeners attached before the test touches them.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        return home.get();
    }

    @After
    public void closeHome() {
        if (home != null) home.pause().stop().destroy();
    }

    @Test
    public void statusRefreshShowsLockStateAndBattery() throws Exception {
        // The car's state is set before the screen opens, so the first status read already returns
        // these values.
        car.locked = true;
        car.battery = 73;
        MainActivity a = open();
        TextView state = a.findViewById(R.id.tv_vehicle_state);
        TextView meta = a.findViewById(R.id.tv_vehicle_meta);
        // The status arrives asynchronously. The test waits until the meta line carries the
        // battery set above, and only then reads the lock label, so it never checks a label from
        // before the read.
        waitUntil("status shown", () -> meta.getText().toString().contains("배터리 73%"));
        assertEquals("잠김", state.getText().toString());

        // Both fields change before the refresh tap. Moving the battery from 73 to 72 makes a
        // stale meta line tell apart from a refreshed one.
        car.locked = false;
        car.battery = 72;
        a.findViewById(R.id.iv_vehicle_refresh).performClick();
        waitUntil("refreshed", () -> meta.getText().toString().contains("배터리 72%"));
        assertEquals("열림", state.getText().toString());
    }

    @Test
    public void vehicleSwitcherStoresChoice() throws Exception {
        String second = "LGXCE4CB0R0000002";
        cloud.addVehicle(USER, second, "BYD SEAL", "34나5678", null);
        // Storage holds the two VINs comma-separated. With two stored, the switcher's parent row
        // is expected to be visible.
        storage.setVins(VIN + "," + second);
        Spinner vins = open().findViewById(R.id.sp_selected_vin);
        assertEquals(View.VISIBLE, ((View) vins.getParent()).getVisibility());
        // Index 1 is the second VIN in the stored list. Once the main looper runs the selection
        // listener, storage should report it as selected.
        vins.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second, storage.getSelectedVin());
    }

    @Test
    public void operatingRangeStoresChoice() throws Exception {
        // Starting thresholds are lock -85 and unlock -70. The test later expects only the unlock
        // value to move.
        storage.setLockRssi(-85);
        storage.setUnlockRssi(-70);
        MainActivity a = open();
        View card = a.findViewById(R.id.card_operating_range);
        // All events share t as their down time. The event times put the two taps 100 ms apart,
        // each held for 50 ms.
        long t = SystemClock.uptimeMillis();
        // A double tap unseals the slider.
        for (int i = 0; i < 2; i++) {
            card.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
            card.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100 + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        RangeSlider range = a.findViewById(R.id.range_operating);
        assertTrue(range.isEnabled());
        // Tap at the right end of the track: the unlock thumb goes to the top of the scale.
        float x = range.getWidth() - range.getTrackSidePadding();
        range.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_DOWN, x, 5, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(t, t + 550, MotionEvent.ACTION_UP, x, 5, 0));
        // The top of the scale is stored as an unlock threshold of -45. The lock threshold stays
        // at -85, so the tap moved only one thumb.
        assertEquals(-45, storage.getUnlockRssi());
        assertEquals(-85, storage.getLockRssi());
    }

    @Test
    public void themeStoresChoice() throws Exception {
        open().findViewById(R.id.theme_light).performClick();
        // The theme is not kept in the storage object used by the other tests. It goes to its own
        // private preferences file under the key "theme".
        assertEquals("light", app.getSharedPreferences("byd_ui", Context.MODE_PRIVATE).getString("theme", null));
    }

    @Test
    public void climatePreferencesStoreChoice() throws Exception {
        MainActivity a = open();
        ((Spinner) a.findViewById(R.id.sp_ac_wind)).setSelection(3);
        ((Spinner) a.findViewById(R.id.sp_ac_cycle_mode)).setSelection(1);
        // The spinner listeners run only once the main looper is idled, so without this the stored
        // values would still be the defaults.
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox autoAc = a.findViewById(R.id.cb_auto_ac);
        // The checkbox's state is read before the click, so the test does not depend on its
        // default and expects storage to hold the inverse.
        boolean before = autoAc.isChecked();
        autoAc.performClick();
        assertEquals(3, storage.getAcWindLevel());
        assertEquals(1, storage.getAcCycleMode());
        assertEquals(!before, storage.isAutoAcOnUnlock());
    }
}
