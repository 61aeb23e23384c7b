package com.cyvovik.bydautolock.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.service.AutoLockForegroundService;
import com.cyvovik.bydautolock.service.ServiceStartGuard;

/**
 * Base of the shortcut trampolines: hands serviceAction() to the service and finishes at once.
 * The subclasses run on Theme.Byd.NoDisplay, so they must finish before onResume.
 */
public abstract class ActionLauncherActivity extends Activity {

    protected abstract String serviceAction();

    protected abstract String actionLabel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.log("AutoLockService", "OBS|SHORTCUT|" + actionLabel());
        ServiceStartGuard.start(getApplicationContext(),
                new Intent(this, AutoLockForegroundService.class)
                        .setAction(serviceAction())
                        .putExtra("com.cyvovik.bydautolock.extra.ACTION_SOURCE", "shortcut"),
                "SHORTCUT_" + actionLabel());
        finish();
    }
}
