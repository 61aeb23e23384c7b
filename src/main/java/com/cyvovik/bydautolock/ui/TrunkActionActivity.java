package com.cyvovik.bydautolock.ui;

/** 트렁크 토글 액션 런처. 로직은 ActionLauncherActivity 참고. */
public final class TrunkActionActivity extends ActionLauncherActivity {

    @Override
    protected String serviceAction() {
        // Intent action string for this launcher; it toggles rather than forcing open or close.
        return "com.cyvovik.bydautolock.action.TRUNK_TOGGLE";
    }

    @Override
    protected String actionLabel() {
        return "TRUNK_TOGGLE";
    }
}
