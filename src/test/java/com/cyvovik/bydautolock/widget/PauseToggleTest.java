package com.cyvovik.bydautolock.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.service.AutoLockTileService;
import com.cyvovik.bydautolock.service.ServiceTestBase;
import com.cyvovik.bydautolock.ui.PauseActionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

/** The pause widget pauses and reminds after an hour, the tile resumes, the shortcut pauses again. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cyvovik.bydautolock.service")
public class PauseToggleTest extends ServiceTestBase {

    @Test
    public void pauseFromWidgetTileAndShortcut() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(PauseWidgetProvider.class, R.layout.widget_pause);
        widgets.getViewFor(id).performClick();
        deliverStarted("WIDGET_PAUSE_TOGGLE");
        assertTrue(storage.isMasterPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        assertNotNull(notice("자동 잠금이 일시정지돼 있어요"));

        Robolectric.buildService(AutoLockTileService.class).create().get().onClick();
        deliverStarted("WIDGET_PAUSE_TOGGLE");
        assertFalse(storage.isMasterPaused());

        Robolectric.buildActivity(PauseActionActivity.class).setup();
        deliverStarted("WIDGET_PAUSE_TOGGLE");
        assertTrue(storage.isMasterPaused());
    }
}
