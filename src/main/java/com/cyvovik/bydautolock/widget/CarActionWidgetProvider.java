/*
 * Shared base for single-action car widgets. Subclasses supply the layout, the service action and
 * the request code, and onUpdate renders each widget through renderBase. renderBase attaches a tap
 * PendingIntent that starts AutoLockForegroundService with the subclass action and a home_widget
 * source extra. It swaps the icon for the spinner from the stored busy marker only when iconId,
 * spinnerId and busyKind are all set. refreshOf redraws the instances of a subclass outside the
 * update cycle; it builds a throwaway instance by reflection to reach that subclass's overrides.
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

// 차량 액션 위젯의 공통 베이스: 탭 → 서비스 액션 디스패치.
// 회전 스피너 상태를 렌더한다. 상태 의존 위젯은 자체 렌더를 덧붙인다.
public abstract class CarActionWidgetProvider extends AppWidgetProvider {

    /**
     * The intent action sent to the service when the widget root is tapped.
     */
    protected abstract String serviceAction();
    protected abstract int layoutRes();
    /**
     * Also used as the PendingIntent request code. The subclasses shown use 101, 102, 103, 105 and
     * 106.
     */
    protected abstract int requestCode();
    // 회전 스피너 대상(없으면 아이콘/스피너 분기 생략). busyKind()와 한 쌍.
    protected int iconId() { return 0; }
    protected int spinnerId() { return 0; }
    protected String busyKind() { return null; }

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
        // Every id gets an equal RemoteViews, because renderBase depends only on the context and
        // the subclass, not on the id.
        for (int id : appWidgetIds) {
            mgr.updateAppWidget(id, renderBase(context));
        }
    }

    // 탭 핸들러 부착 + busyKind에 따른 회전 스피너 분기.
    protected RemoteViews renderBase(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutRes());
        rv.setOnClickPendingIntent(R.id.widget_root, buildServicePendingIntent(context));
        int icon = iconId();
        int spinner = spinnerId();
        String kind = busyKind();
        // Example: LockWidgetProvider supplies its icon id, its spinner id and "LOCK". While a
        // LOCK busy marker is stored, the icon is hidden and the spinner shown. A subclass that
        // keeps the defaults skips this block.
        if (icon != 0 && spinner != 0 && kind != null) {
            boolean busy = new StorageManager(context).isUiBusy(kind);
            rv.setViewVisibility(icon, busy ? View.GONE : View.VISIBLE);
            rv.setViewVisibility(spinner, busy ? View.VISIBLE : View.GONE);
        }
        return rv;
    }

    // 각 provider의 static refresh가 자기 클래스로 이 헬퍼를 호출한다.
    protected static void refreshOf(Context context,
                                    Class<? extends CarActionWidgetProvider> cls) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, cls);
            int[] ids = mgr.getAppWidgetIds(cn);
            if (ids == null || ids.length == 0) return;
            try {
                // Class.newInstance needs an accessible no-argument constructor. Any failure is
                // swallowed by the inner catch and the widgets stay as they were.
                CarActionWidgetProvider instance = cls.newInstance();
                mgr.updateAppWidget(cn, instance.renderBase(context));
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    private PendingIntent buildServicePendingIntent(Context context) {
        Intent intent = new Intent(context, AutoLockForegroundService.class)
                .setAction(serviceAction())
                .putExtra("com.cyvovik.bydautolock.extra.ACTION_SOURCE", "home_widget");
        // FLAG_UPDATE_CURRENT reuses the PendingIntent that matches this request code and intent
        // and replaces its extras. FLAG_IMMUTABLE keeps the widget host from filling in or
        // changing the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // On API 26 and later the tap starts the service in the foreground; older releases use a
        // plain service start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, requestCode(), intent, flags);
        }
        return PendingIntent.getService(context, requestCode(), intent, flags);
    }
}
