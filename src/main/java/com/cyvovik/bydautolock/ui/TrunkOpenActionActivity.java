package com.cyvovik.bydautolock.ui;

/** 트렁크 열기 액션 런처. 로직은 ActionLauncherActivity 참고. */
public final class TrunkOpenActionActivity extends ActionLauncherActivity {

    @Override
    protected String serviceAction() {
        // Intent action string for this launcher; its label is TRUNK_OPEN.
        return "com.cyvovik.bydautolock.action.TRUNK_OPEN";
    }

    @Override
    protected String actionLabel() {
        return "TRUNK_OPEN";
    }
}
