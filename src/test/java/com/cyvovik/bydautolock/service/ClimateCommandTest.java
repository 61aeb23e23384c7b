package com.cyvovik.bydautolock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Climate on and off from the home screen, and the widget toggle, known and unknown state. */
@RunWith(RobolectricTestRunner.class)
public class ClimateCommandTest extends ServiceTestBase {

    @Test
    public void acOnOffAndToggle() throws Exception {
        car.climateOn = false;
        command("WIDGET_AC_ON", "app_button");
        waitUntil("climate on", () -> car.climateOn && !storage.isUiBusy("AC"));
        assertEquals(Boolean.TRUE, storage.getUiClimateBelief());
        assertAcUi(true);

        command("WIDGET_AC_OFF", "app_button");
        waitUntil("climate off", () -> !car.climateOn && !storage.isUiBusy("AC"));
        assertEquals(Boolean.FALSE, storage.getUiClimateBelief());
        assertAcUi(false);

        // Known off: the toggle turns it on.
        command("WIDGET_AC_TOGGLE", "home_widget");
        waitUntil("toggle on", () -> car.climateOn && !storage.isUiBusy("AC"));
        assertTrue(storage.getUiClimateBelief());

        // Unknown: the toggle reads the car first and turns the running climate off.
        storage.setUiClimateBelief(null);
        command("WIDGET_AC_TOGGLE", "home_widget");
        waitUntil("toggle off", () -> !car.climateOn && !storage.isUiBusy("AC"));
        assertFalse(storage.getUiClimateBelief());
        assertAcUi(false);

        // Monitoring off and a car that does not report its climate: the toggle sends nothing
        // and the service it started ends.
        storage.setServiceEnabled(false);
        storage.setUiClimateBelief(null);
        car.online = false;
        AutoLockForegroundService service = command("WIDGET_AC_TOGGLE", "home_widget");
        waitUntil("service ends", () -> shadowOf(service).isStoppedBySelf());
    }

    private void assertAcUi(boolean on) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = null;
        for (Intent i : sent) if ((ACTION + "AC_UI").equals(i.getAction())) last = i;
        assertEquals(on, last.getBooleanExtra("ac_on", !on));
        assertTrue(last.getBooleanExtra("ac_known", false));
    }
}
