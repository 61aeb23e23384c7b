/*
 * A lock widget built entirely on the shared base. A tap sends the WIDGET_LOCK action with request
 * code 101, and the icon turns into a spinner while a "LOCK" busy marker is stored.
 */
package com.cyvovik.bydautolock.widget;

import android.content.Context;

import com.cyvovik.bydautolock.R;

public class LockWidgetProvider extends CarActionWidgetProvider {
    @Override
    protected String serviceAction() { return "com.cyvovik.bydautolock.action.WIDGET_LOCK"; }

    @Override
    protected int layoutRes() { return R.layout.widget_lock; }

    @Override
    protected int iconId() { return R.id.widget_lock_icon; }

    @Override
    protected int spinnerId() { return R.id.widget_lock_spinner; }

    @Override
    protected String busyKind() { return "LOCK"; }

    public static void refresh(Context context) {
        // refreshOf reaches these overrides through a reflected instance, so the class needs its
        // implicit no-argument constructor.
        refreshOf(context, LockWidgetProvider.class);
    }

    @Override
    protected int requestCode() { return 101; }
}
