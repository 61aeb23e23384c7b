package com.cyvovik.bydautolock;

import android.app.Activity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Screens a test opened, closed again after it: the first MainActivity of a run changes
 * AppCompat's night mode, which recreates every AppCompat screen an earlier test left open.
 */
public final class OpenScreens {
    private static final List<ActivityController<?>> open = new ArrayList<>();

    private OpenScreens() {}

    public static <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        open.add(controller);
        return controller.get();
    }

    public static void closeAll() {
        for (ActivityController<?> controller : open) controller.pause().stop().destroy();
        open.clear();
    }
}
