/*
 * Draws the home-screen climate toggle widget from stored state. Each render reads the climate
 * belief, the unknown-confirmed flag and the "AC" busy marker from StorageManager, then sets the
 * label, the tint, whether the icon or the spinner shows, and the tap intent. A tap starts
 * AutoLockForegroundService with the toggle action and a home_widget source extra. The class keeps
 * the base defaults for iconId, spinnerId and busyKind, so renderBase skips its spinner branch and
 * the static render here draws the spinner itself.
 */
package com.cyvovik.bydautolock.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.service.AutoLockForegroundService;
import com.cyvovik.bydautolock.storage.StorageManager;

public class AcToggleWidgetProvider extends CarActionWidgetProvider {
    /**
     * Each color tints both the label text and the icon; the row widget's climate cell uses the
     * same three values.
     */
    private static final int ON_COLOR = -13981216;
    private static final int OFF_COLOR = -7696231;
    private static final int UNKNOWN_COLOR = -9735815;

    @Override
    protected String serviceAction() { return "com.cyvovik.bydautolock.action.WIDGET_AC_TOGGLE"; }

    @Override
    protected int layoutRes() { return R.layout.widget_ac_toggle; }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The base onUpdate first pushes the plain layout with the tap intent. The loop then
        // replaces each widget with the state-aware render, so the render result is what stays on
        // screen.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int id : appWidgetIds) {
            appWidgetManager.updateAppWidget(id, render(context));
        }
    }

    /**
     * Redraws every placed instance outside the update cycle. It returns early when no instances
     * are placed, and it swallows any Throwable, including storage errors, so the caller never
     * fails because of the widget.
     */
    public static void refresh(Context context) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, AcToggleWidgetProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            if (ids == null || ids.length == 0) return;
            // Updating by ComponentName applies one RemoteViews to every instance of this provider
            // at once.
            mgr.updateAppWidget(cn, render(context));
        } catch (Throwable ignored) {
        }
    }

    private static RemoteViews render(Context context) {
        StorageManager storage = new StorageManager(context);
        Boolean belief = storage.getUiClimateBelief();
        // null이면서 미상 확정이면 일반 미상태(null)와 구분해 "?"로 표시한다.
        boolean confirmedUnknown = belief == null && storage.isUiClimateUnknownConfirmed();
        // Worked cases: a belief of true gives ON_COLOR and "에어컨 끄기"; false gives OFF_COLOR and
        // "에어컨"; null with the flag confirmed gives UNKNOWN_COLOR and "에어컨 ?"; null without it
        // falls back to OFF_COLOR and "에어컨".
        int color = belief == null
                ? (confirmedUnknown ? UNKNOWN_COLOR : OFF_COLOR)
                : (belief ? ON_COLOR : OFF_COLOR);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_ac_toggle);
        rv.setTextViewText(R.id.widget_ac_label,
                belief == null ? (confirmedUnknown ? "에어컨 ?" : "에어컨") : (belief ? "에어컨 끄기" : "에어컨"));
        rv.setInt(R.id.widget_ac_label, "setTextColor", color);
        rv.setInt(R.id.widget_ac_icon, "setColorFilter", color);
        // While the "AC" marker is stored, the spinner replaces the icon; the icon keeps the tint
        // set above for when it shows again.
        boolean busy = storage.isUiBusy("AC");
        rv.setViewVisibility(R.id.widget_ac_icon, busy ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(R.id.widget_ac_spinner, busy ? View.VISIBLE : View.GONE);
        rv.setOnClickPendingIntent(R.id.widget_root, buildPendingIntent(context));
        return rv;
    }

    private static PendingIntent buildPendingIntent(Context context) {
        Intent intent = new Intent(context, AutoLockForegroundService.class)
                .setAction("com.cyvovik.bydautolock.action.WIDGET_AC_TOGGLE")
                .putExtra("com.cyvovik.bydautolock.extra.ACTION_SOURCE", "home_widget");
        // Request code 103 and this action match requestCode() and serviceAction(), so this
        // resolves to the same PendingIntent the base builds, and FLAG_UPDATE_CURRENT refreshes
        // its extras instead of adding a second one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // From API 26 the service is started as a foreground service, which the platform's
        // background-start limits require.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 103, intent, flags);
        }
        return PendingIntent.getService(context, 103, intent, flags);
    }

    @Override
    protected int requestCode() { return 103; }
}
