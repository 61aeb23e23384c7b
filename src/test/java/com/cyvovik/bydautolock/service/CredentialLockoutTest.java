package com.cyvovik.bydautolock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.ui.CredentialLockoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** A control PIN the car refuses (5005) signs out, shows the lockout screen and stops the service. */
@RunWith(RobolectricTestRunner.class)
public class CredentialLockoutTest extends ServiceTestBase {

    @Test
    public void wrongControlPinShowsLockoutAndLogsOut() throws Exception {
        storage.setPin("9999");
        AutoLockForegroundService service = command("WIDGET_LOCK", "home_widget");
        waitUntil("lockout", () -> !storage.hasCredentials());
        assertEquals(5005, storage.getCredentialLockoutCode());
        assertNull(BydServiceHolder.getInstance());

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(CredentialLockoutActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<CredentialLockoutActivity> mask =
                Robolectric.buildActivity(CredentialLockoutActivity.class, shown).setup();
        List<String> texts = new ArrayList<>();
        collectTexts(mask.get().getWindow().getDecorView(), texts);
        mask.pause().stop().destroy();
        assertTrue(texts.toString(), texts.contains(ControlPasswordGuard.TITLE_WRONG));

        deliverStarted("LOGOUT");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(AutoLockForegroundService.getCurrentState().isRunning);
    }
}
