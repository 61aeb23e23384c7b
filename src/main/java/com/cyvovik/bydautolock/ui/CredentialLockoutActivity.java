/*
 * Shows a full-screen credential lockout page whose title and body come from ControlPasswordGuard
 * for the stored lockout code, with one button back to the login screen. Back presses close the
 * whole task instead of returning to earlier screens.
 */
package com.cyvovik.bydautolock.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.service.ControlPasswordGuard;
import com.cyvovik.bydautolock.storage.StorageManager;

public class CredentialLockoutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The code is read once at creation and logged, so the page does not refresh if the stored
        // code changes while it is shown.
        int code = new StorageManager(this).getCredentialLockoutCode();
        LogManager.log("AutoLockService", "OBS|CREDENTIAL_LOCKOUT|MASK|code=" + code);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = dip(28);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.byd_bg));
        // A clickable root consumes taps on its empty area.
        root.setClickable(true);

        TextView title = new TextView(this);
        title.setText(ControlPasswordGuard.title(code));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextColor(ContextCompat.getColor(this, R.color.byd_t1));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView msg = new TextView(this);
        msg.setText(ControlPasswordGuard.body(code));
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        msg.setTextColor(ContextCompat.getColor(this, R.color.byd_t2));
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(0, dip(12), 0, dip(28));
        root.addView(msg);

        Button relogin = new Button(this);
        relogin.setText("다시 로그인");
        relogin.setOnClickListener(v -> {
            // NEW_TASK with CLEAR_TASK starts the login screen in a fresh task, removing this page
            // and anything beneath it from the back stack.
            startActivity(new Intent(this, SettingAuthActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        });
        root.addView(relogin, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // finishAffinity closes this activity and those below it in the same task.
                CredentialLockoutActivity.this.finishAffinity();
            }
        });
    }

    private int dip(int v) {
        // Converts dp to pixels with rounding; e.g. 28 at density 2.75 gives 77.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
