/*
 * Drives the trunk through three entry points in turn (the toggle widget, the close shortcut
 * activity and the open shortcut activity), and after each one waits for ServiceTestBase's car
 * model and the stored UI state to agree. Each click or activity start must be followed by its
 * matching deliverStarted call, which delivers the requested action to the service. The last step
 * records the car's applied-command count and checks that it has not changed after an open on a
 * trunk that is already open.
 */
package com.cyvovik.bydautolock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.ui.TrunkCloseActionActivity;
import com.cyvovik.bydautolock.ui.TrunkOpenActionActivity;
import com.cyvovik.bydautolock.widget.TrunkToggleWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Trunk toggle from its widget, close and open from the shortcuts; an open on an open trunk sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class TrunkCommandTest extends ServiceTestBase {

    @Test
    public void trunkToggleCloseAndOpen() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(TrunkToggleWidgetProvider.class, R.layout.widget_trunk_toggle);
        // Clicking the widget's root view only fires its intent; nothing reaches the car until
        // deliverStarted below hands the action to the service.
        widgets.getViewFor(id).performClick();
        deliverStarted("TRUNK_TOGGLE");
        // The test waits on the TRUNK busy flag as well as the car, so the service has finished
        // the command and cleared its marker before the stored belief is read.
        waitUntil("trunk opened", () -> car.trunkOpen && !storage.isUiBusy("TRUNK"));
        assertTrue(storage.isUiTrunkOpen());

        // The shortcut activity finishes inside its own setup, so isFinishing is already true
        // after the single setup call.
        assertTrue(Robolectric.buildActivity(TrunkCloseActionActivity.class).setup().get().isFinishing());
        deliverStarted("TRUNK_CLOSE");
        waitUntil("trunk closed", () -> !car.trunkOpen && !storage.isUiBusy("TRUNK"));
        assertFalse(storage.isUiTrunkOpen());

        Robolectric.buildActivity(TrunkOpenActionActivity.class).setup();
        deliverStarted("TRUNK_OPEN");
        waitUntil("trunk opened again", () -> car.trunkOpen && !storage.isUiBusy("TRUNK"));
        assertTrue(storage.isUiTrunkOpen());

        // Open on a trunk the app opened itself: the car's toggle would close it, so nothing goes out.
        int applied = car.commandsApplied;
        Robolectric.buildActivity(TrunkOpenActionActivity.class).setup();
        deliverStarted("TRUNK_OPEN");
        // Only the status text changes in this case, so the wait is keyed on the service's last
        // API call result rather than on the car.
        waitUntil("told already open", () -> "트렁크가 이미 열려 있어요".equals(
                AutoLockForegroundService.getCurrentState().lastApiCallResult));
        assertTrue(car.trunkOpen);
        // An unchanged count shows that no command reached the car for the second open.
        assertEquals(applied, car.commandsApplied);
    }
}
