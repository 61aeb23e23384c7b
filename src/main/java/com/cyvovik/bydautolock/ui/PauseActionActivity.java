package com.cyvovik.bydautolock.ui;

/** 위젯 일시정지 토글 액션을 Service 로 위임. */
public final class PauseActionActivity extends ActionLauncherActivity {
    /**
     * Action string passed to the Service for the widget pause toggle.
     */
    @Override protected String serviceAction() { return "com.cyvovik.bydautolock.action.WIDGET_PAUSE_TOGGLE"; }
    @Override protected String actionLabel() { return "PAUSE_TOGGLE"; }
}
