/*
 * Draws the trunk widget from the stored trunk-open flag and the "TRUNK" busy marker. The label,
 * the tint and the icon-or-spinner swap follow that state, and a tap sends the trunk-toggle action
 * to AutoLockForegroundService. The class keeps the base defaults for iconId, spinnerId and
 * busyKind, so the spinner swap happens only in its own render. onUpdate applies that render after
 * the base pass, and refresh applies it outside the update cycle.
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

// 트렁크 위젯: 열림 상태에 따라 닫기/열기 토글을 표시한다.
public class TrunkToggleWidgetProvider extends CarActionWidgetProvider {
    /**
     * OPEN_COLOR tints an open trunk. IDLE_COLOR has the same value as the climate widgets'
     * OFF_COLOR.
     */
    private static final int OPEN_COLOR = -2073780;
    private static final int IDLE_COLOR = -7696231;

    @Override
    protected String serviceAction() { return "com.cyvovik.bydautolock.action.TRUNK_TOGGLE"; }

    @Override
    protected int layoutRes() { return R.layout.widget_trunk_toggle; }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The base pass runs first; the render pushed afterwards for each id is what stays on
        // screen.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int id : appWidgetIds) appWidgetManager.updateAppWidget(id, render(context));
    }

    /**
     * Returns early when no trunk widget is placed, and swallows any Throwable so the caller is
     * never interrupted by a failed redraw.
     */
    public static void refresh(Context context) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, TrunkToggleWidgetProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            if (ids == null || ids.length == 0) return;
            mgr.updateAppWidget(cn, render(context));
        } catch (Throwable ignored) {
        }
    }

    private static RemoteViews render(Context context) {
        StorageManager storage = new StorageManager(context);
        boolean open = storage.isUiTrunkOpen();
        // Worked cases: open=true gives "트렁크 닫기" tinted OPEN_COLOR; open=false gives "트렁크 열기"
        // tinted IDLE_COLOR.
        int color = open ? OPEN_COLOR : IDLE_COLOR;
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_trunk_toggle);
        rv.setTextViewText(R.id.widget_trunk_label, open ? "트렁크 닫기" : "트렁크 열기");
        rv.setInt(R.id.widget_trunk_label, "setTextColor", color);
        rv.setInt(R.id.widget_trunk_icon, "setColorFilter", color);
        // While "TRUNK" is marked busy, the spinner replaces the icon; the icon keeps its tint for
        // when it shows again.
        boolean busy = storage.isUiBusy("TRUNK");
        rv.setViewVisibility(R.id.widget_trunk_icon, busy ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(R.id.widget_trunk_spinner, busy ? View.VISIBLE : View.GONE);
        rv.setOnClickPendingIntent(R.id.widget_root, buildPendingIntent(context));
        return rv;
    }

    private static PendingIntent buildPendingIntent(Context context) {
        Intent intent = new Intent(context, AutoLockForegroundService.class)
                .setAction("com.cyvovik.bydautolock.action.TRUNK_TOGGLE")
                .putExtra("com.cyvovik.bydautolock.extra.ACTION_SOURCE", "home_widget");
        // Request code 106 and this action match requestCode() and serviceAction(), so this
        // updates the same PendingIntent the base pass attached.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // From API 26 the service is started as a foreground service, as background-start limits
        // require.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 106, intent, flags);
        }
        return PendingIntent.getService(context, 106, intent, flags);
    }

    @Override
    protected int requestCode() { return 106; }
}
