/*
 * Shows a screen built in code that reads the car's cloud status and reports the climate state and
 * cabin temperature. A read runs once from onCreate and again on each button press. probe() reads
 * the command VIN and the shared vehicle service each time. It disables the button until one of
 * the two callbacks re-enables it on the UI thread. Each result is logged before the screen is
 * updated.
 */
package com.cyvovik.bydautolock.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.bydapi.BydVehicleService;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.model.VehicleStatus;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.util.Locale;

/**
 * Climate probe: reads the vehicle status from the cloud and shows what it says about the climate.
 * Built in code, as it has no layout.
 */
public class HvacProbeActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before the first probe(), which writes to them.
     */
    private TextView tvState;
    private TextView tvDetail;
    private Button btnProbe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dip(24);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.byd_bg));

        TextView title = new TextView(this);
        title.setText("공조 상태 점검");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextColor(ContextCompat.getColor(this, R.color.byd_t1));
        root.addView(title);

        tvState = new TextView(this);
        tvState.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tvState.setTextColor(ContextCompat.getColor(this, R.color.byd_t1));
        tvState.setPadding(0, dip(20), 0, dip(6));
        root.addView(tvState);

        tvDetail = new TextView(this);
        tvDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvDetail.setTextColor(ContextCompat.getColor(this, R.color.byd_t2));
        tvDetail.setPadding(0, 0, 0, dip(24));
        root.addView(tvDetail);

        btnProbe = new Button(this);
        btnProbe.setText("다시 조회");
        btnProbe.setOnClickListener(v -> probe());
        root.addView(btnProbe, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        // Must run after the views above are assigned, since probe() writes to them at once.
        probe();
    }

    private void probe() {
        // Read again on every probe, so a login or a change of vehicle is seen on the next press.
        String vin = new StorageManager(this).resolveCommandVin();
        BydVehicleService svc = BydServiceHolder.getInstance();
        // Nothing is requested here and the button stays enabled, so the user can retry after
        // signing in.
        if (vin == null || vin.isEmpty() || svc == null) {
            tvState.setText("조회할 수 없음");
            tvDetail.setText("로그인된 계정이나 선택된 차량이 없습니다.");
            return;
        }
        // Disabled so a second press cannot start an overlapping request; both callbacks turn it
        // back on.
        btnProbe.setEnabled(false);
        tvState.setText("공조 상태 조회 중…");
        tvDetail.setText("");
        svc.fetchVehicleStatus(vin, new BydApiCallback<VehicleStatus>() {
            @Override
            public void onSuccess(VehicleStatus status) {
                // Three outcomes: no climate info, on, or off.
                String state = !status.hasClimateInfo() ? "미보고"
                        : status.isClimateOn() ? "켜짐" : "꺼짐";
                // The temperature is a reading only when the car reported its climate.
                String cabin = status.hasClimateInfo()
                        ? String.format(Locale.US, "%.1f°C", status.getInteriorTemperature()) : "미보고";
                // The log line is written even if the screen has closed, because the UI-thread
                // guard comes later.
                LogManager.log("AutoLockService", "OBS|HVAC_PROBE|READ|hvac=" + state + "|cabin=" + cabin);
                // runOnUiThread lets the callback arrive on any thread before the views are
                // touched.
                runOnUiThread(() -> {
                    // Skips the update once the activity is finishing or destroyed, so views of a
                    // closed screen are left alone.
                    if (isFinishing() || isDestroyed()) return;
                    tvState.setText("에어컨: " + state);
                    tvDetail.setText("실내 온도 " + cabin);
                    btnProbe.setEnabled(true);
                });
            }

            @Override
            public void onError(String errorMessage, Exception exception) {
                // The server's message is preferred, then the exception's message, then a fixed
                // fallback.
                String msg = errorMessage != null ? errorMessage
                        : exception != null ? exception.getMessage() : "Unknown error";
                LogManager.log("AutoLockService", "OBS|HVAC_PROBE|FAIL|reason=" + msg);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    tvState.setText("조회 실패");
                    tvDetail.setText(msg);
                    btnProbe.setEnabled(true);
                });
            }
        });
    }

    private int dip(int v) {
        // Converts dp to pixels rounded to the nearest pixel: at density 2.625, dip(24) gives 63.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
