package com.cyvovik.bydautolock.ui;

/**
 * 잠금 해제 액션 런처. 로직은 ActionLauncherActivity 참고.
 */
public final class UnlockActionActivity extends ActionLauncherActivity {

    @Override
    protected String serviceAction() {
        // The action is named WIDGET_UNLOCK while the label is UNLOCK.
        return "com.cyvovik.bydautolock.action.WIDGET_UNLOCK";
    }

    @Override
    protected String actionLabel() {
        return "UNLOCK";
    }
}
