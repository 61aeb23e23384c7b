/*
 * Lets the user set the unlock and lock RSSI thresholds with two sliders, pick a car model, and
 * watch a live signal reading from the stored device while doing so. onCreate loads the stored
 * thresholds, clamps them into each slider's range and wires both sliders to renderValues, which
 * refreshes the labels, the gap warning and the effective-lock explanation. onResume starts a
 * low-latency BLE scan filtered to the stored MAC once permissions are held, and onPause stops it.
 * Scan results are posted to the UI thread to update the big number and move the gauge needle.
 * Save persists only when the 10 dB gap holds; cancel and back return to the main screen without
 * saving.
 */
package com.cyvovik.bydautolock.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.databinding.ActivitySettingThresholdBinding;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.service.AutoLockForegroundService;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 작동거리(해제·잠금) 임계 슬라이더 설정 화면.
 *
 * 두 핸들:
 *   - 해제(접근): sbUnlock, 범위 -90~-45(dBm)
 *   - 잠금(이탈): sbLock,  범위 -100~-55(dBm)
 *     (RSSI는 음수: -45 = 가까움, -100 = 멀음)
 *
 * 안전장치: 저장 시 두 핸들 사이에 최소 10dB 간격을 요구한다.
 */
public class SettingThresholdActivity extends AppCompatActivity {

    /**
     * Slider progress is the RSSI minus the range minimum, so the default unlock -70 maps to
     * progress 20 and lock -85 to progress 15.
     */
    private static final int UNLOCK_MIN = -90,  UNLOCK_SPAN = 45;   // -90 ~ -45
    private static final int LOCK_MIN   = -100, LOCK_SPAN   = 45;   // -100 ~ -55

    // 거리 게이지 총 스케일 (표현 전용) — 멀면 없음(≤-110) ~ 가까우면 최대(≥-45)
    private static final int DISP_MAX = -45, DISP_MIN = -110;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to checkPermissions' request.
     */
    private static final int PERMISSION_REQUEST_CODE = 102;

    private ActivitySettingThresholdBinding binding;
    private StorageManager storageManager;

    /**
     * Placeholder defaults; onCreate replaces both with clamped stored values before anything is
     * drawn.
     */
    private int unlockRssi = -70;
    private int lockRssi   = -85;

    private BluetoothAdapter bluetoothAdapter;

    /** Set once the permission dialog has been shown, so a resume does not show it again. */
    private boolean permissionRequested = false;

    /** True while liveScanCallback is registered, so a second start is skipped. */
    private boolean liveScanRunning = false;

    /** 차종 목록 + 맨 앞에 보여 줄 기본값(플레이스홀더). */
    private static final String CAR_MODEL_PLACEHOLDER = "차종 선택";
    private static final String[] CAR_MODELS = {
            CAR_MODEL_PLACEHOLDER,
            "BYD DOLPHIN",
            "BYD ATTO 3",
            "BYD SEAL",
            "BYD SEALION 7",
    };

    /** setSelection으로 초기 선택값을 넣은 뒤 들어오는 첫 onItemSelected 콜백은
     *  사용자 선택이 아니므로, 그 콜백 한 번은 무시하기 위한 플래그. */
    private boolean spinnerCarModelInitialCallbackPending = false;

    /**
     * Empty touch callbacks so each slider listener only has to implement onProgressChanged.
     */
    private abstract static class SimpleSeek implements SeekBar.OnSeekBarChangeListener {
        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingThresholdBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        BydAutoLockApplication app = (BydAutoLockApplication) getApplication();
        storageManager = app.getStorageManager();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Clamping keeps an out-of-range stored value from producing invalid progress; a stored
        // unlock of -40 becomes -45, which is progress 45.
        unlockRssi = clamp(storageManager.getUnlockRssi(), UNLOCK_MIN, UNLOCK_MIN + UNLOCK_SPAN);
        lockRssi   = clamp(storageManager.getLockRssi(),   LOCK_MIN,   LOCK_MIN + LOCK_SPAN);

        binding.sbUnlock.setProgress(unlockRssi - UNLOCK_MIN);
        binding.sbLock.setProgress(lockRssi - LOCK_MIN);

        // The listeners are attached only after this, so the setProgress calls above do not
        // trigger them and the first render is done explicitly here.
        renderValues();

        binding.sbUnlock.setOnSeekBarChangeListener(new SimpleSeek() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so programmatic progress changes update the value and the
                // display as well.
                unlockRssi = progress + UNLOCK_MIN;
                renderValues();
            }
        });

        binding.sbLock.setOnSeekBarChangeListener(new SimpleSeek() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lockRssi = progress + LOCK_MIN;
                renderValues();
            }
        });

        setupCarModelSpinner();

        binding.btnCancel.setOnClickListener(v -> goMain());
        binding.btnSave.setOnClickListener(v -> save());
    }

    /** 차량 선택 스피너 초기화 — 저장된 모델이 있으면 그 항목을, 아직 없으면 첫 항목
     *  ({@link #CAR_MODEL_PLACEHOLDER})을 선택 상태로 보여 준다. 플레이스홀더를 선택했을 때는
     *  실제 저장값 대신 빈 문자열("")을 넣는다. 선택은 저장 버튼과 별개로 즉시 저장된다. */
    private void setupCarModelSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_car_model_spinner, CAR_MODELS);
        adapter.setDropDownViewResource(R.layout.item_car_model_spinner_dropdown);
        binding.spinnerCarModel.setAdapter(adapter);

        String saved = storageManager.getCarModel();
        int initialIndex = 0;
        if (saved != null && !saved.isEmpty()) {
            // Starts at 1 so the placeholder is never matched; an empty or unknown saved model
            // leaves index 0 selected.
            for (int i = 1; i < CAR_MODELS.length; i++) {
                if (CAR_MODELS[i].equals(saved)) { initialIndex = i; break; }
            }
        }
        binding.spinnerCarModel.setSelection(initialIndex);
        // Set after setSelection so the first onItemSelected delivered once the listener is
        // attached is skipped instead of being written back as a user choice.
        spinnerCarModelInitialCallbackPending = true;

        binding.spinnerCarModel.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                if (spinnerCarModelInitialCallbackPending) {
                    spinnerCarModelInitialCallbackPending = false;
                    return; // 세터로 자동 호출된 첫 콜백은 사용자 선택이 아니다 — 저장하지 않음.
                }
                // Index 0 is the placeholder and is stored as an empty string; the choice is
                // written immediately, independent of the Save button.
                storageManager.setCarModel(pos == 0 ? "" : CAR_MODELS[pos]);
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When permissions are missing, they are requested once and the scan starts from
        // onRequestPermissionsResult instead.
        if (checkPermissions()) {
            startLiveScan();
        }
    }

    @Override
    protected void onPause() {
        // Stopping here keeps the scan from running, and from posting UI updates, while the screen
        // is not in the foreground.
        stopLiveScan();
        super.onPause();
    }

    /** 잠금 설정값과, 정황이 없을 때 실제로 잠기는 기준(-90과 설정값-8 중 더 약한 쪽)을
     *  함께 안내한다. */
    private void renderEffectiveLock() {
        // The weaker of -90 and the setting minus 8: lock -85 gives -93, while lock -80 gives -88,
        // so -90 is used instead.
        int effectiveLock = Math.min(UNLOCK_MIN, lockRssi - 8);
        StringBuilder sb = new StringBuilder();
        sb.append("이 거리는 잠금 판정을 시작하는 지점입니다. 실제로 잠기는 건 조금 더 멀어진 뒤입니다.\n");
            sb.append("· 이탈 정황(걸음·문닫힘·정차)이 서면 ")
                    .append(lockRssi).append(" dBm 부근에서 잠금");
        sb.append("\n");
            sb.append("· 정황이 없으면 ")
                    .append(effectiveLock).append(" dBm보다 약해져야 잠금");
        // Above -82 the setting minus 8 is stronger than -90, so the -90 floor always wins; for
        // example -80 → -88 → -90.
        if (lockRssi > -82) {
            sb.append("  — 지금 설정은 정황 없을 때 반영되지 않습니다");
        }
        // Reached when lockRssi is -90 or lower; lock -95 gives an effective line of -103.
        if (effectiveLock <= -98) {
            // 기준선이 실측 신호 하한 부근 이하인 경우 별도 안내를 붙인다.
            sb.append("\n· 이 잠금 거리에서는 위 기준선(").append(effectiveLock)
                    .append(" dBm)이 실측 신호 하한(약 -102 dBm) 부근이거나 아래입니다 — 정황이 없으면 신호가 완전히 끊긴 뒤에야 잠깁니다");
        }
        binding.tvLockEffective.setText(sb.toString());
    }

    private void renderValues() {
        binding.tvUnlockVal.setText(String.valueOf(unlockRssi));
        binding.tvLockVal.setText(String.valueOf(lockRssi));
        // The exact opposite of valid(): with lock -85, unlock -76 shows the warning (-76 ≤ -76)
        // and unlock -75 does not.
        boolean tooClose = unlockRssi <= lockRssi + 9;
        binding.tvHysteresisWarning.setVisibility(tooClose ? View.VISIBLE : View.GONE);
        renderEffectiveLock();
    }

    /** RSSI(-110≤rssi≤-45)를 0~1로 매핑해 거리 바늘을 이동. */
    private void moveNeedle(int rssi) {
        final View bar = binding.zoneBar;
        final View needle = binding.zoneNeedle;
        final int barW = bar.getWidth();
        // Width is 0 before the first layout pass; the next scan result moves the needle once the
        // bar is measured.
        if (barW <= 0) return;   // 아직 레이아웃 전이면 건너뜀 (다음 갱신 때 반영)
        // Linear position on the -110..-45 scale, so -70 gives 40/65 ≈ 0.62; values outside the
        // scale are pinned to the ends.
        float t = (rssi - DISP_MIN) / (float) (DISP_MAX - DISP_MIN);
        if (t < 0f) t = 0f;
        if (t > 1f) t = 1f;
        // Subtracting the needle width keeps the needle inside the bar at t = 1.
        needle.setTranslationX(t * (barW - needle.getWidth()));
    }

    private boolean valid() {
        // Requires a gap of at least 10 dB; unlock -75 with lock -85 passes, while -76 fails.
        return unlockRssi > lockRssi + 9;
    }

    private void persist() {
        storageManager.setUnlockRssi(unlockRssi);
        storageManager.setLockRssi(lockRssi);
        LogManager.log("AutoLockService", "온보딩 · 작동거리 저장 · 해제 " + unlockRssi + " / 잠금 " + lockRssi);
        // 서비스가 켜져 있으면 다시 시작해 반영
        if (storageManager.isServiceEnabled()) {
            Intent i = new Intent(this, AutoLockForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i);
            else startService(i);
        }
    }

    /** 메인 화면으로 돌아가고 이 화면을 닫는다. */
    private void goMain() {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity, closing activities above
        // it, instead of stacking a new instance.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    private void save() {
        // The toast asks for a gap of at least 10 between the two thresholds, which is the
        // condition valid() checks.
        if (!valid()) {
            Toast.makeText(this, "작동거리는 간섭을 피해 10 이상 설정되어야 합니다.", Toast.LENGTH_LONG).show();
            return;
        }
        persist();
        Toast.makeText(this, "저장되었습니다.", Toast.LENGTH_SHORT).show();
        goMain();
    }

    @Override
    public void onBackPressed() {
        // Unsaved slider changes are discarded; the car model was already saved on selection.
        goMain();   // 저장하지 않고 메인 화면으로 복귀
    }

    // ── [ 실시간 신호 스캔 ] ──

    private boolean checkPermissions() {
        List<String> needed = new ArrayList<>();
        // Android 12 and later gate BLE scanning behind BLUETOOTH_SCAN and BLUETOOTH_CONNECT;
        // older versions need fine location for scan results.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            needed.add(android.Manifest.permission.BLUETOOTH_SCAN);
            needed.add(android.Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            needed.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        List<String> missing = new ArrayList<>();
        for (String p : needed) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (!missing.isEmpty()) {
            // Returns false on every call while anything is missing, but the system dialog is
            // requested only on the first call.
            if (!permissionRequested) {
                permissionRequested = true;
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            }
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // If grantResults is empty, allGranted stays true and a scan is attempted; a
            // SecurityException from it is caught in startLiveScan.
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                startLiveScan();
            }
        }
    }

    private void startLiveScan() {
        // Prevents registering the same callback twice when onResume and a permission grant both
        // try to start the scan.
        if (liveScanRunning) return;
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            showLiveRssiUnavailable("블루투스가 꺼져 있어요");
            return;
        }
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            showLiveRssiUnavailable("스캔을 시작할 수 없어요");
            return;
        }
        // The scan filter needs a device address, so without a stored MAC there is nothing to
        // measure.
        String targetMac = storageManager.getDeviceMac();
        if (targetMac == null || targetMac.isEmpty()) {
            showLiveRssiUnavailable("차량 기기를 먼저 선택해 주세요");
            return;
        }

        try {
            // Filtering by address means the callback only receives results from the stored
            // device, and low-latency mode keeps readings frequent while the sliders are adjusted.
            List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(targetMac).build());
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(filters, settings, liveScanCallback);
            // Set only after startScan returns normally, so a permission failure leaves the flag
            // false and a later start can retry.
            liveScanRunning = true;
        } catch (SecurityException e) {
            showLiveRssiUnavailable("블루투스 권한이 필요해요");
        }
    }

    /** 실시간 거리를 못 읽는 상태를 큰 숫자 자리에 메시지로 알린다. 실패해도 크래시 없이 넘어간다. */
    private void showLiveRssiUnavailable(String message) {
        // Any exception from the views is swallowed so a status message can never crash the
        // screen.
        try {
            binding.tvLiveRssiBig.setText(message);
            binding.tvLiveRssiBig.setTextSize(16);
        } catch (Throwable ignored) {}
    }

    private void stopLiveScan() {
        // Cleared first so a later start is not blocked even when the adapter is off and stopScan
        // cannot be reached.
        liveScanRunning = false;
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return;
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            try {
                scanner.stopScan(liveScanCallback);
            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * Scan callbacks may arrive off the main thread, so view updates are posted with
     * runOnUiThread.
     */
    private final ScanCallback liveScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            int rssi = result.getRssi();
            runOnUiThread(() -> {
                // Restores the large size after showLiveRssiUnavailable shrank the text to 16 for
                // a message.
                binding.tvLiveRssiBig.setTextSize(34);
                binding.tvLiveRssiBig.setText(String.valueOf(rssi));
                binding.tvLiveRssi.setText(String.format(Locale.getDefault(),
                        "현재 신호 기준으로 위 슬라이더를 맞추세요 (%d dBm)", rssi));
                // 거리 게이지의 바늘 이동
                moveNeedle(rssi);
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            // liveScanRunning stays true here, so startLiveScan skips until onPause's stopLiveScan
            // clears it.
            showLiveRssiUnavailable("신호를 못 읽었어요 (" + errorCode + ")");
        }
    };

    /**
     * Inclusive bounds; values inside the range, the bounds included, are returned unchanged.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }
}
