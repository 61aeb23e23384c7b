package com.cyvovik.bydautolock.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.service.AutoLockTileService;
import com.cyvovik.bydautolock.service.ServiceTestBase;
import com.cyvovik.bydautolock.ui.PauseActionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The pause widget pauses, the tile resumes, the shortcut pauses again. */
@RunWith(RobolectricTestRunner.class)
public class PauseToggleTest extends ServiceTestBase {

    @Test
    public void pauseFromWidgetTileAndShortcut() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(PauseWidgetProvider.class, R.layout.widget_pause);
        widgets.getViewFor(id).performClick();
        deliverStarted("WIDGET_PAUSE_TOGGLE");
        assertTrue(storage.isMasterPaused());

        Robolectric.buildService(AutoLockTileService.class).create().get().onClick();
        deliverStarted("WIDGET_PAUSE_TOGGLE");
        assertFalse(storage.isMasterPaused());

        Robolectric.buildActivity(PauseActionActivity.class).setup();
        deliverStarted("WIDGET_PAUSE_TOGGLE");
        assertTrue(storage.isMasterPaused());
    }
}
