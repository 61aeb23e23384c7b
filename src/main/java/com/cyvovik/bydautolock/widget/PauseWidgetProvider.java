/*
 * Draws the pause/resume widget from the stored master-paused flag and sends the pause-toggle
 * action to AutoLockForegroundService when tapped. No busy spinner is drawn, and the base defaults
 * for iconId, spinnerId and busyKind also make renderBase skip that branch. onUpdate lets the base
 * draw first and then overwrites each widget with render, and refresh redraws every placed
 * instance outside the update cycle.
 */
package com.cyvovik.bydautolock.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.service.AutoLockForegroundService;
import com.cyvovik.bydautolock.storage.StorageManager;

// 일시정지/재개 위젯. master paused 상태를 토글한다.
public class PauseWidgetProvider extends CarActionWidgetProvider {
    @Override
    protected String serviceAction() { return "com.cyvovik.bydautolock.action.WIDGET_PAUSE_TOGGLE"; }

    @Override
    protected int layoutRes() { return R.layout.widget_pause; }

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
        // The base pass attaches the same tap intent; the following render supplies the label and
        // tint, and its result is what remains.
        super.onUpdate(context, mgr, appWidgetIds);
        for (int id : appWidgetIds) {
            mgr.updateAppWidget(id, render(context));
        }
    }

    /**
     * Returns early when no instances are placed, and swallows any Throwable so a failed read or
     * update never reaches the caller.
     */
    public static void refresh(Context context) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, PauseWidgetProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            if (ids == null || ids.length == 0) return;
            mgr.updateAppWidget(cn, render(context));
        } catch (Throwable ignored) {
        }
    }

    private static final int COLOR_ACTIVE = -11751600;
    private static final int COLOR_PAUSED = -875716;

    private static RemoteViews render(Context context) {
        StorageManager storage = new StorageManager(context);
        boolean paused = storage.isMasterPaused();
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_pause);
        // Worked cases: paused=true gives "재개" with COLOR_ACTIVE on the label and icon;
        // paused=false gives "일시정지" with COLOR_PAUSED.
        rv.setTextViewText(R.id.widget_pause_label, paused ? "재개" : "일시정지");
        rv.setInt(R.id.widget_pause_label, "setTextColor", paused ? COLOR_ACTIVE : COLOR_PAUSED);
        rv.setInt(R.id.widget_pause_icon, "setColorFilter", paused ? COLOR_ACTIVE : COLOR_PAUSED);
        rv.setOnClickPendingIntent(R.id.widget_root, buildPendingIntent(context));
        return rv;
    }

    private static PendingIntent buildPendingIntent(Context context) {
        Intent intent = new Intent(context, AutoLockForegroundService.class)
                .setAction("com.cyvovik.bydautolock.action.WIDGET_PAUSE_TOGGLE")
                .putExtra("com.cyvovik.bydautolock.extra.ACTION_SOURCE", "home_widget");
        // Request code 105 and this action match requestCode() and serviceAction(), so
        // FLAG_UPDATE_CURRENT updates the one PendingIntent shared with the base pass.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // From API 26 the service is started as a foreground service, as background-start limits
        // require.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 105, intent, flags);
        }
        return PendingIntent.getService(context, 105, intent, flags);
    }

    @Override
    protected int requestCode() { return 105; }
}
