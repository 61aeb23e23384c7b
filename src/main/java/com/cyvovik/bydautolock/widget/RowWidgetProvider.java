/*
 * Draws one widget card with unlock, climate and lock cells. It extends AppWidgetProvider
 * directly, not the shared base, so it owns all of its rendering. Each render gives every cell its
 * own service PendingIntent. It labels and tints the climate cell from the stored climate belief
 * and the unknown-confirmed flag. It then swaps each cell's icon for its spinner, checking one
 * read of the busy-kinds string. onUpdate and refresh both push the same render result to every
 * instance.
 */
package com.cyvovik.bydautolock.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.service.AutoLockForegroundService;
import com.cyvovik.bydautolock.storage.StorageManager;

// 통합 1x3 위젯 — 언락/에어컨/잠금을 한 카드에 모은다. 셀 분할 탭(셀별 PendingIntent),
// 회전 스피너, 에어컨 상태색을 렌더한다.
public class RowWidgetProvider extends AppWidgetProvider {

    /**
     * These are the same values as the standalone climate widget's, so both widgets show the
     * climate state in matching colors.
     */
    private static final int ON_COLOR = -13981216;
    private static final int OFF_COLOR = -7696231;
    private static final int UNKNOWN_COLOR = -9735815;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            appWidgetManager.updateAppWidget(id, render(context));
        }
    }

    /**
     * Returns early when no row widget is placed, and swallows any Throwable so a failed storage
     * read or update never reaches the caller.
     */
    public static void refresh(Context context) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, RowWidgetProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            if (ids == null || ids.length == 0) return;
            mgr.updateAppWidget(cn, render(context));
        } catch (Throwable ignored) {
        }
    }

    /**
     * The icon and the spinner never show together: busy shows only the spinner, idle shows only
     * the icon.
     */
    private static void setCellBusy(RemoteViews rv, int iconId, int spinnerId, boolean busy) {
        rv.setViewVisibility(iconId, busy ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(spinnerId, busy ? View.VISIBLE : View.GONE);
    }

    private static RemoteViews render(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_row3);
        // 셀별 PendingIntent
        rv.setOnClickPendingIntent(R.id.widget_cell_unlock,
                buildActionPendingIntent(context, "com.cyvovik.bydautolock.action.WIDGET_UNLOCK", 201));
        // Each cell gets its own action and request code (201, 202, 203), so the three
        // PendingIntents stay distinct. Their codes also differ from the single widgets' 101 to
        // 106.
        rv.setOnClickPendingIntent(R.id.widget_cell_ac,
                buildActionPendingIntent(context, "com.cyvovik.bydautolock.action.WIDGET_AC_TOGGLE", 202));
        rv.setOnClickPendingIntent(R.id.widget_cell_lock,
                buildActionPendingIntent(context, "com.cyvovik.bydautolock.action.WIDGET_LOCK", 203));

        // 에어컨: 상태 기반 라벨/상태색 (미상 확정이면 "?")
        StorageManager storage = new StorageManager(context);
        Boolean belief = storage.getUiClimateBelief();
        boolean confirmedUnknown = belief == null && storage.isUiClimateUnknownConfirmed();
        // Worked cases: a belief of true gives ON_COLOR and "에어컨 끄기"; false gives OFF_COLOR and
        // "에어컨"; null with the flag confirmed gives UNKNOWN_COLOR and "에어컨 ?"; null without it
        // gives OFF_COLOR and "에어컨".
        int acColor = belief == null
                ? (confirmedUnknown ? UNKNOWN_COLOR : OFF_COLOR)
                : (belief ? ON_COLOR : OFF_COLOR);
        rv.setTextViewText(R.id.widget_row_ac_label,
                belief == null ? (confirmedUnknown ? "에어컨 ?" : "에어컨") : (belief ? "에어컨 끄기" : "에어컨"));
        rv.setInt(R.id.widget_row_ac_label, "setTextColor", acColor);
        rv.setInt(R.id.widget_row_ac_icon, "setColorFilter", acColor);

        // 스피너 (busy 종류 목록은 한 번만 읽는다)
        String kinds = storage.getUiBusyKinds();
        // All three cells are tested against the same string, so they reflect one consistent
        // snapshot. For example, if busyContains finds only "AC", just the climate cell spins and
        // the unlock and lock cells show their icons.
        setCellBusy(rv, R.id.widget_row_unlock_icon, R.id.widget_row_unlock_spinner,
                StorageManager.busyContains(kinds, "UNLOCK"));
        // Hiding the climate icon here does not clear the tint set above, so the icon shows the
        // current color when it reappears.
        setCellBusy(rv, R.id.widget_row_ac_icon, R.id.widget_row_ac_spinner,
                StorageManager.busyContains(kinds, "AC"));
        setCellBusy(rv, R.id.widget_row_lock_icon, R.id.widget_row_lock_spinner,
                StorageManager.busyContains(kinds, "LOCK"));
        return rv;
    }

    private static PendingIntent buildActionPendingIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, AutoLockForegroundService.class)
                .setAction(action)
                .putExtra("com.cyvovik.bydautolock.extra.ACTION_SOURCE", "home_widget");
        // FLAG_UPDATE_CURRENT replaces the extras on a matching PendingIntent instead of creating
        // a new one. FLAG_IMMUTABLE keeps the host from altering the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // On API 26 and later the cell starts the service as a foreground service; older releases
        // use a plain service start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, requestCode, intent, flags);
        }
        return PendingIntent.getService(context, requestCode, intent, flags);
    }
}
