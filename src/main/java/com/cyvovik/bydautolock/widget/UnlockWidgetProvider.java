/*
 * An unlock widget built entirely on the shared base. A tap sends the WIDGET_UNLOCK action with
 * request code 102, and the icon turns into a spinner while an "UNLOCK" busy marker is stored.
 */
package com.cyvovik.bydautolock.widget;

import android.content.Context;

import com.cyvovik.bydautolock.R;

public class UnlockWidgetProvider extends CarActionWidgetProvider {
    @Override
    protected String serviceAction() { return "com.cyvovik.bydautolock.action.WIDGET_UNLOCK"; }

    @Override
    protected int layoutRes() { return R.layout.widget_unlock; }

    @Override
    protected int iconId() { return R.id.widget_unlock_icon; }

    @Override
    protected int spinnerId() { return R.id.widget_unlock_spinner; }

    @Override
    protected String busyKind() { return "UNLOCK"; }

    public static void refresh(Context context) {
        // refreshOf reaches these overrides through a reflected instance, so the class needs its
        // implicit no-argument constructor.
        refreshOf(context, UnlockWidgetProvider.class);
    }

    @Override
    protected int requestCode() { return 102; }
}
