package com.cyvovik.bydautolock.ui;

/** 트렁크 닫기 액션 런처. 로직은 ActionLauncherActivity 참고. */
public final class TrunkCloseActionActivity extends ActionLauncherActivity {

    @Override
    protected String serviceAction() {
        // Intent action string for this launcher; its label is TRUNK_CLOSE.
        return "com.cyvovik.bydautolock.action.TRUNK_CLOSE";
    }

    @Override
    protected String actionLabel() {
        return "TRUNK_CLOSE";
    }
}
