/*
 * Runs the account sign-in screen for the KR region. On create it requests missing runtime
 * permissions and then battery-optimization exemption, fills the form from StorageManager and
 * moves users who already have credentials past the gate. It also forces the region to KR. The
 * test button leads through a chain of AlertDialogs (an account question and two stage cards) that
 * tracks progress per username. A responsibility confirmation then follows. Login runs through
 * BydServiceHolder's service, then the vehicle list fetch, saving credentials, and
 * SelfWatchAuthFlow, and ends in MainActivity or SettingBluetoothActivity. The gateDialog field
 * holds whichever gate dialog was shown last, so onDestroy can dismiss it.
 */
package com.cyvovik.bydautolock.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydConfig;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.bydapi.BydVehicleService;
import com.cyvovik.bydautolock.databinding.ActivitySettingAuthBinding;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Gate state lives in two places: permissionPhaseDone and askedThisLaunch exist only for this
 * activity instance, while the entry-done flag and each username's gate step persist in
 * StorageManager.
 */
public class SettingAuthActivity extends AppCompatActivity {

    private static final String TAG = "SettingAuthActivity";
    private ActivitySettingAuthBinding binding;
    private StorageManager storageManager;
    /**
     * Used only inside the runOnUiThread block of logToConsole, so every format call runs on the
     * main thread.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /** 권한 단계 완료 전에는 진입 게이트를 띄우지 않는다. */
    private boolean permissionPhaseDone = false;
    /** 이번 실행에서 이미 진입 질문을 띄웠는지(재오픈마다 반복 방지). */
    private boolean askedThisLaunch = false;
    /** 게이트를 통과한 단계 값. */
    private static final int GATE_PASSED = 3;


    /**
     * Package name passed to getLaunchIntentForPackage by launchOfficialApp; if nothing with this
     * package can be launched, a toast appears instead.
     */
    private static final String BYD_OFFICIAL_PKG = "com.byd.bydautolink";
    /** 한국 전용 지역 코드. */
    private static final String REGION_KR = "KR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The binding must be inflated and set as content before any helper below touches its
        // views.
        super.onCreate(savedInstanceState);
        binding = ActivitySettingAuthBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Every read and write of saved state in this screen goes through this application-wide
        // StorageManager.
        storageManager = ((BydAutoLockApplication) getApplication()).getStorageManager();

        // ensureAllPermissions goes first because it decides when permissionPhaseDone becomes
        // true, which onResume checks before it shows the entry gate.
        ensureAllPermissions();
        ensureKoreaRegion();
        loadSavedConfig();
        // Recolours the two step-condition TextViews once, after layout inflation, using the same
        // emphasis colour as the gate dialogs.
        emphasizeStepConditions();

        // The button opens the gate or confirmation flow, not a direct login.
        binding.btnTestConnection.setOnClickListener(v -> startLoginChain());

        // Runs last so it reads credentials already saved before this launch;
        // testConnectionAndSave is the only code here that sets hasCredentials to true.
        seedLegacyGate();
    }


    /**
     * Builds a list of only the permissions not yet granted and asks for them in one system
     * prompt. Whichever branch runs, autoRequestBatteryWhitelist is reached, either at once or
     * from onRequestPermissionsResult.
     */
    private void ensureAllPermissions() {
        List<String> missing = new ArrayList<>();
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31, so they
        // are skipped on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // POST_NOTIFICATIONS is requested only from API 33, where notifications need a runtime
        // grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        // ACTIVITY_RECOGNITION became a runtime permission in API 29, so older versions never add
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10+
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.ACTIVITY_RECOGNITION);
            }
        }

        if (!missing.isEmpty()) {
            // Request code 9940 must match the check in onRequestPermissionsResult, or the battery
            // step would never run after the prompt.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 9940);
        } else {
            // 권한 이미 허용 상태면 즉시 배터리 화이트리스트 요청
            autoRequestBatteryWhitelist();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is not read, so the battery step and the end of the permission phase follow
        // even when the user denies everything.
        if (requestCode == 9940) {
            autoRequestBatteryWhitelist();
        }
    }

    /**
     * Marks the permission phase finished and, if the package is not yet exempt, opens the system
     * prompt for battery-optimization exemption.
     */
    private void autoRequestBatteryWhitelist() {
        // Set before the try block, so a failure to open the settings screen still lets onResume
        // show the entry gate later.
        permissionPhaseDone = true;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Skips the prompt when pm is null or when the app is already exempt, so repeated
            // launches do not show it again.
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            }
        } catch (Exception ignored) {
            // 실패 시 조용히 넘긴다
        }
    }

    /**
     * Ensure the app's internal region state is set to KR.
     */
    private void ensureKoreaRegion() {
        // Overwrites any other stored region with KR; exceptions from storage are swallowed, so
        // onCreate goes on either way.
        try {
            String currentRegion = storageManager.getRegion();
            if (!REGION_KR.equals(currentRegion)) {
                storageManager.setRegion(REGION_KR);
            }
        } catch (Exception e) {
            // Ignore failures
        }
    }

    /**
     * Copies stored username, password and PIN into the form so a returning user can run the test
     * again without typing.
     */
    private void loadSavedConfig() {
        binding.etUsername.setText(storageManager.getUsername());
        binding.etPassword.setText(storageManager.getPassword());
        binding.etPin.setText(storageManager.getPin());
    }

    /**
     * Safe to call from background callbacks: it writes to Logcat at once, then appends a
     * timestamped line such as "[14:03:07] message" to the console TextView on the UI thread.
     */
    private void logToConsole(String message) {
        Log.d(TAG, message);
        runOnUiThread(() -> {
            String time = timeFormat.format(new Date());
            String logLine = "[" + time + "] " + message;
            String currentText = binding.tvConsoleText.getText().toString();
            // Rebuilds the whole text on each call, so the console only grows while the activity
            // lives.
            binding.tvConsoleText.setText(currentText + "\n" + logLine);
            
            // Auto-scroll to bottom
            binding.svConsole.post(() -> binding.svConsole.fullScroll(View.FOCUS_DOWN));
        });
    }


    /** 인증 성공 직후 — 블루투스 키가 없으면 안내 다이얼로그를 거친 뒤 다음 화면으로. */
    private void goNextAfterAuth() {
        // With no stored BLE key the user first sees the no-key verdict, and proceedAfterAuth runs
        // only when they press continue.
        if (!storageManager.hasBleKey()) {
            com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                    "OBS|GATE|VERDICT|noBleKey=true");
            showVerdictNoBtKey(this::proceedAfterAuth);
            return;
        }
        proceedAfterAuth();
    }

    /** 온보딩 완료 여부에 따라 메인 또는 블루투스 설정으로 분기. */
    private void proceedAfterAuth() {
        // Onboarding counts as complete only if the vehicle can be controlled and a non-empty
        // device MAC is stored; if either is missing, the user goes to Bluetooth setup.
        String deviceMac = storageManager.getDeviceMac();
        boolean complete = storageManager.canControlVehicle()
                && deviceMac != null && !deviceMac.isEmpty();
        com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                "OBS|ONBOARD|AFTER_AUTH|complete=" + complete
                        + "|canControl=" + storageManager.canControlVehicle()
                        + "|deviceMacPresent=" + (deviceMac != null && !deviceMac.isEmpty()));
        // finish() after startActivity takes this screen off the back stack, so Back from the next
        // screen does not return here.
        Intent next = complete
                ? new Intent(this, MainActivity.class)
                : new Intent(this, SettingBluetoothActivity.class);
        startActivity(next);
        finish();
    }

    /** 수동 QR 자가인증(QrAuthActivity)으로 이동하는 보조 진입점. */
    private void goToQrWatchAuth() {
        // Replaces this screen with QrAuthActivity and finishes this activity.
        startActivity(new Intent(this, QrAuthActivity.class));
        finish();
    }

    /**
     * A null message shows as empty text, not the literal "null"; callers hide the overlay
     * themselves by setting it to GONE.
     */
    private void showProgress(String message) {
        binding.layoutProgressOverlay.setVisibility(View.VISIBLE);
        binding.tvProgressStatus.setText(message == null ? "" : message);
    }

    // ── 블루투스 키 "진입 게이트" ────────────────────────────────────────────────

    /** 권한 단계가 끝난 뒤 Resume 시 진입 질문을 띄울지 판정한다. */
    @Override
    protected void onResume() {
        // Returns early until autoRequestBatteryWhitelist has set permissionPhaseDone, so the
        // entry question does not open while the permission flow is still under way.
        super.onResume();
        if (!permissionPhaseDone) return;
        maybeShowEntryGate();
    }

    /** 자격증명이 없고 진입 질문이 아직 의미 있는 경우에만 1회 띄운다(재오픈 반복 방지). */
    private void maybeShowEntryGate() {
        // The checks run in order: no dialog on a closing activity, none on top of an open gate
        // dialog, none for users with saved credentials, none twice in one launch, and none once
        // the entry was confirmed in any earlier launch.
        if (isFinishing() || isDestroyed()) return;
        if (gateDialog != null && gateDialog.isShowing()) return;   // 이미 띄움
        if (storageManager.hasCredentials()) return;        // 이미 로그인한 사용자
        if (askedThisLaunch) return;                         // 이번 실행에서 이미 물음
        if (storageManager.isBtKeyEntryDone()) return;        // 한 번 확인함 → 다신 묻지 않음

        com.cyvovik.bydautolock.log.LogManager.log("AutoLockService", "OBS|GATE|ENTRY_ASK");
        askReady();
    }

    /** 진입 질문 다이얼로그. '이해함'을 누르면 진입 완료를 기록한다. */
    private void askReady() {
        // Set before the dialog opens, so a resume while it shows, or after it is closed, does not
        // ask again.
        askedThisLaunch = true;
        gateDialog = showGate(gateBuilder()
                .setTitle(R.string.bt_key_gate_entry_title)
                .setMessage(getString(R.string.bt_key_gate_entry_ask))
                .setNeutralButton(R.string.bt_key_gate_btn_notyet_exit, (d, w) ->
                        com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                                "OBS|GATE|ENTRY_NOT_YET"))
                .setNegativeButton(R.string.bt_key_gate_btn_detail, (d, w) -> showEntryDetail())
                .setPositiveButton(R.string.bt_key_gate_btn_understood, (d, w) -> {
                    // Only the positive button writes the persistent flag; "not yet" just logs, so
                    // the question comes back on a later launch.
                    storageManager.setBtKeyEntryDone(true);
                    com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                            "OBS|GATE|ENTRY_READY");
                })
                .setCancelable(false));
    }

    /** 진입 게이트의 '상세 안내' 다이얼로그 — 돌아가기를 누르면 진입 질문으로 돌아간다. */
    private void showEntryDetail() {
        com.cyvovik.bydautolock.log.LogManager.log("AutoLockService", "OBS|GATE|ENTRY_DETAIL");
        // The back button calls askReady again, which reopens the entry question and keeps
        // askedThisLaunch true.
        gateDialog = showGate(gateBuilder()
                .setTitle(R.string.bt_key_gate_detail_title)
                .setMessage(BtKeyGuide.fullBody(this))
                .setPositiveButton(R.string.bt_key_gate_btn_back, (d, w) -> askReady())
                .setCancelable(false));
    }

    /** 기존 사용자 마이그레이션 — 이미 로그인을 마친 상태면 게이트 통과로 시드. */
    private void seedLegacyGate() {
        // Needs both a stored username and the credentials flag; if the saved step is already at
        // GATE_PASSED or higher, nothing is written.
        String username = storageManager.getUsername();
        if (username == null || username.isEmpty()) return;
        if (!storageManager.hasCredentials()) return;
        if (storageManager.getBtKeyGateStep(username) >= GATE_PASSED) return;
        // 저장된 자격증명 = 이미 로그인을 성공시킨 기존 사용자 → 바로 통과 처리.
        storageManager.setBtKeyGateStep(username, GATE_PASSED);
        com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                "OBS|GATE|LEGACY_SEED|step=" + GATE_PASSED);
    }

    /** 입력 읽기 + PIN 6자리 검증. 불충분하면 토스트 후 null. */
    private String[] readInputOrToast() {
        // Fields are trimmed, so leading or trailing spaces are not saved. The PIN is checked only
        // for a length of exactly 6 characters, not for digits, so "12345" and "1234567" are
        // rejected.
        String username = binding.etUsername.getText().toString().trim();
        String password = binding.etPassword.getText().toString().trim();
        String pin = binding.etPin.getText().toString().trim();
        if (username.isEmpty() || password.isEmpty() || pin.length() != 6) {
            Toast.makeText(this, getString(R.string.toast_pin_required), Toast.LENGTH_SHORT).show();
            return null;
        }
        return new String[]{username, password, pin};
    }

    /** [테스트 연결] — 게이트 단계를 통과해야 로그인으로 넘어간다. */
    private void startLoginChain() {
        // Only the username is checked here, because gate progress is kept per username; password
        // and PIN are checked later by readInputOrToast.
        String username = binding.etUsername.getText().toString().trim();
        if (username.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_pin_required), Toast.LENGTH_SHORT).show();
            return;
        }
        int step = storageManager.getBtKeyGateStep(username);
        com.cyvovik.bydautolock.log.LogManager.log("AutoLockService", "OBS|GATE|ENTER|step=" + step);
        // Any one condition skips the gate: this username's step is 3 or higher, the entry
        // question was confirmed before, or it was shown during this launch.
        if (step >= GATE_PASSED || storageManager.isBtKeyEntryDone() || askedThisLaunch) {
            // 게이트를 이미 통과했거나 진입 질문을 확인함 — 곧장 로그인.
            confirmResponsibilityThenLogin();
            return;
        }
        // Resumes the gate at the saved step for this username, so an interrupted user starts
        // where they stopped.
        showGate(username, step);
    }

    // ── 게이트 다이얼로그 (AlertDialog 체인) ─────────────────────────────────────

    private AlertDialog gateDialog;

    /** 저장된 단계에 맞는 게이트 다이얼로그를 띄운다. */
    private void showGate(String username, int step) {
        // Step 0 or below opens the account question, 1 opens stage 1, and any other value opens
        // stage 2; 3 or higher never reaches here because startLoginChain returns first.
        if (step <= 0) {
            showGateAccount(username);
        } else if (step == 1) {
            showGateStage(username, 1);
        } else {
            showGateStage(username, 2);
        }
    }

    /** 행잉 들여쓰기 폭(18dp)을 px로 돌려 준다. */
    private int indentPx() {
        // 18dp turned into pixels and rounded; at density 2.0 this gives 36 px, and at 2.625 it
        // gives 47.25, which rounds to 47.
        return Math.round(getResources().getDisplayMetrics().density * 18);
    }

    private int emphasisColor() {
        return ContextCompat.getColor(this, R.color.byd_ok);
    }

    /** 게이트 본문에 강조 + 들여쓰기를 일괄 적용. */
    private void styleGateBody(AlertDialog d) {
        // Needs the dialog already shown, since the standard message view exists only after
        // creation; dialogs with no such view are left as they are.
        TextView msg = d.findViewById(android.R.id.message);
        if (msg == null) return;
        // 본문을 14sp로 하고 줄간격을 살짝 넓힌다.
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Keeps the normal spacing and multiplies line height by 1.18.
        msg.setLineSpacing(0f, 1.18f);
        // Indents first, then emphasizes, so the colour spans land on the indented text.
        msg.setText(BtKeyGuide.emphasize(
                BtKeyGuide.hangingIndent(msg.getText(), indentPx()), emphasisColor()));
    }

    /** 레이아웃의 단계 조건 문구를 강조 색으로 칠한다. */
    private void emphasizeStepConditions() {
        int color = emphasisColor();
        // Each view is null-checked, so a layout without either id is skipped with no crash.
        for (TextView tv : new TextView[]{binding.tvS21, binding.tvS22}) {
            if (tv != null) {
                tv.setText(BtKeyGuide.emphasize(tv.getText(), color));
            }
        }
    }

    /** 다이얼로그를 띄우고 본문 스타일을 적용한다. */
    private AlertDialog showGate(AlertDialog.Builder b) {
        // Shows first, then styles, because styleGateBody needs the created message view. Callers
        // store the return value in gateDialog so onDestroy can dismiss it.
        AlertDialog d = b.show();
        styleGateBody(d);
        return d;
    }

    private AlertDialog.Builder gateBuilder() {
        // Every gate and verdict dialog uses the BydDialog theme through this builder.
        return new AlertDialog.Builder(this, R.style.BydDialog);
    }

    /** 첫 게이트 — 어느 계정으로 로그인하는지 묻는다. 현재 입력한 id를 본문에 노출한다. */
    private void showGateAccount(String username) {
        // The neutral button only closes. "Main account" opens the retype notice, and "sub
        // account" moves to stage 1 or, if the entry was confirmed before, marks the gate passed.
        gateDialog = showGate(gateBuilder()
                .setTitle(R.string.bt_key_gate_account_title)
                .setMessage(getString(R.string.bt_key_gate_account_body, username,
                        getString(R.string.bt_key_precondition)))
                .setNeutralButton(R.string.btn_cancel, null)
                .setNegativeButton(R.string.bt_key_gate_btn_is_main, (d, w) ->
                        showGateMainAccount(username))
                .setPositiveButton(R.string.bt_key_gate_btn_is_sub, (d, w) -> {
                    // Confirming the entry question in any earlier launch counts as having done
                    // both stages, so the username is stored at GATE_PASSED and the flow goes on
                    // to login.
                    if (storageManager.isBtKeyEntryDone()) {
                        // 진입 질문을 이미 확인함 — 단계를 건너뛰고 통과 처리.
                        storageManager.setBtKeyGateStep(username, GATE_PASSED);
                        com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                                "OBS|GATE|PASSED|via=ENTRY");
                        confirmResponsibilityThenLogin();
                    } else {
                        // Saves step 1 before the card opens, so a later test for this username
                        // opens stage 1 even if the card is dismissed.
                        storageManager.setBtKeyGateStep(username, 1);
                        showGateStage(username, 1);
                    }
                })
                .setCancelable(false));
    }

    /** 주계정으로 로그인하려는 경우 — 다른 계정으로 다시 입력하라는 안내. */
    private void showGateMainAccount(String username) {
        // Does not change the saved step. The user can view stage 1 read-only or return to the
        // username field to enter another account.
        gateDialog = showGate(gateBuilder()
                .setTitle(R.string.bt_key_gate_main_title)
                .setMessage(getString(R.string.bt_key_gate_main_body,
                        getString(R.string.bt_key_precondition)))
                .setNegativeButton(R.string.bt_key_gate_btn_show_stage1, (d, w) ->
                        showGateStageReadOnly(username, 1))
                .setPositiveButton(R.string.bt_key_gate_btn_retype, (d, w) -> {
                    // 계정란에 포커스하고 전체 선택만 한다(지우지 않음).
                    binding.etUsername.requestFocus();
                    // Selecting the text lets the next keystroke replace the old username without
                    // clearing it first.
                    binding.etUsername.selectAll();
                })
                .setCancelable(false));
    }

    /** 읽기 전용 단계 카드 — 게이트를 진행하지 않고 단계 내용만 보여 준다. */
    private void showGateStageReadOnly(String username, int stage) {
        // Any stage value other than 1 shows the stage 2 text; username is passed in but not used.
        String steps = stage == 1 ? BtKeyGuide.stage1Steps(this) : BtKeyGuide.stage2Steps(this);
        int titleRes = stage == 1 ? R.string.bt_key_gate_stage1_todo_title : R.string.bt_key_gate_stage2_todo_title;
        int leadRes = stage == 1 ? R.string.bt_key_gate_stage1_todo_lead : R.string.bt_key_gate_stage2_todo_lead;
        String full = getString(leadRes) + "\n\n" + steps;
        // As with the other cards, the text is the lead string, a blank line, then the steps.
        AlertDialog d = showGate(gateBuilder()
                .setTitle(titleRes)
                .setMessage(full)
                .setNeutralButton(R.string.bt_key_gate_btn_later, null)
                .setNegativeButton(R.string.bt_key_gate_btn_open_official, null)
                .setPositiveButton(R.string.bt_key_gate_btn_retype, (dd, w) -> {
                    binding.etUsername.requestFocus();
                    binding.etUsername.selectAll();
                })
                .setCancelable(false));
        // 공식앱 열기는 다이얼로그를 닫지 않는다.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> launchOfficialApp());
        // Assigned after getButton, which returns a button only once the dialog is shown.
        gateDialog = d;
    }

    /** 단계 스테이지 카드 — 현재 단계의 안내 + 완료/아직. */
    private void showGateStage(String username, int step) {
        // Step 1 picks the stage 1 strings and any other value picks stage 2; "done" advances the
        // gate, and "not yet" opens the to-do card for the same step.
        String steps = step == 1 ? BtKeyGuide.stage1Steps(this) : BtKeyGuide.stage2Steps(this);
        int titleRes = step == 1 ? R.string.bt_key_stage1_title : R.string.bt_key_stage2_title;
        int leadRes = step == 1 ? R.string.bt_key_gate_stage1_question : R.string.bt_key_gate_stage2_question;
        String full = getString(leadRes) + "\n\n" + steps;
        gateDialog = showGate(gateBuilder()
                .setTitle(titleRes)
                .setMessage(full)
                .setNeutralButton(R.string.btn_cancel, null)
                .setNegativeButton(R.string.bt_key_gate_btn_not_yet, (d, w) ->
                        showGateStageTodo(username, step))
                .setPositiveButton(R.string.bt_key_gate_btn_done, (d, w) ->
                        advanceGate(username, step))
                .setCancelable(false));
    }

    /**
     * "아직"을 누른 사용자를 위한 단계별 할 일 카드 — 안내 + 공식앱 열기 + 완료 후 진행.
     */
    private void showGateStageTodo(String username, int step) {
        // Same text as the read-only card, but its positive button advances the gate instead of
        // going back to the username field.
        String steps = step == 1 ? BtKeyGuide.stage1Steps(this) : BtKeyGuide.stage2Steps(this);
        int titleRes = step == 1 ? R.string.bt_key_gate_stage1_todo_title : R.string.bt_key_gate_stage2_todo_title;
        int leadRes = step == 1 ? R.string.bt_key_gate_stage1_todo_lead : R.string.bt_key_gate_stage2_todo_lead;
        String full = getString(leadRes) + "\n\n" + steps;
        // 1단계는 [완료→다음 단계], 2단계는 [완료→로그인]으로 양의 버튼이 진행을 겸한다.
        int okRes = step == 1 ? R.string.bt_key_gate_btn_done_next : R.string.bt_key_gate_btn_done_login;
        // "Later" only closes; the saved step stays, so the next test reopens this stage.
        AlertDialog d = showGate(gateBuilder()
                .setTitle(titleRes)
                .setMessage(full)
                .setNeutralButton(R.string.bt_key_gate_btn_later, null)
                .setNegativeButton(R.string.bt_key_gate_btn_open_official, null)
                .setPositiveButton(okRes, (dd, w) -> advanceGate(username, step))
                .setCancelable(false));
        // 공식앱 열기는 다이얼로그를 닫지 않는다.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> launchOfficialApp());
        // Kept so onDestroy can dismiss it.
        gateDialog = d;
    }

    /** 조건 완료 처리 후 다음 단계로 진행 — 단계1 완료→스테이지2, 단계2 완료→로그인 이어서. */
    private void advanceGate(String username, int step) {
        // Stage 1 done stores step 2 and opens stage 2. Any other step stores GATE_PASSED, so
        // later tests for this username skip the gate.
        if (step == 1) {
            storageManager.setBtKeyGateStep(username, 2);
            showGateStage(username, 2);
        } else {
            storageManager.setBtKeyGateStep(username, GATE_PASSED);
            com.cyvovik.bydautolock.log.LogManager.log("AutoLockService", "OBS|GATE|PASSED");
            confirmResponsibilityThenLogin();
        }
    }

    /** 공식 BYD 앱을 실행. 미설치면 안내 후 중단. */
    private void launchOfficialApp() {
        // Returns null when the package is not installed or has no launcher activity; the user
        // then sees a long toast and nothing is started.
        Intent launch = getPackageManager().getLaunchIntentForPackage(BYD_OFFICIAL_PKG);
        if (launch == null) {
            Toast.makeText(this, getString(R.string.official_app_open_failed), Toast.LENGTH_LONG).show();
            return;
        }
        // NEW_TASK opens the other app in its own task, not on top of this activity's stack.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launch);
    }

    /** 판정: 계정에 등록된 차량이 없음. */
    private void showVerdictNoVehicle() {
        // Shown when login succeeds but the list is empty; nothing is saved. The dialog can be
        // cancelled, and its negative button opens the other app.
        gateDialog = showGate(gateBuilder()
                .setTitle(R.string.bt_key_verdict_no_vehicle_title)
                .setMessage(getString(R.string.bt_key_verdict_no_vehicle_body,
                        getString(R.string.toast_no_vehicles), BtKeyGuide.stage1FirstThreeSteps(this)))
                .setNegativeButton(R.string.bt_key_gate_btn_open_official, (d, w) -> launchOfficialApp())
                .setPositiveButton(R.string.btn_ok, null));
    }

    /** 판정: 블루투스 키가 없음 → 공식앱을 열거나 계속 진행할 수 있다. */
    private void showVerdictNoBtKey(Runnable proceed) {
        // Cannot be cancelled. The negative button opens the other app and closes this dialog, so
        // continuing needs another login; the positive button runs the given proceed action.
        gateDialog = showGate(gateBuilder()
                .setTitle(R.string.bt_key_verdict_no_key_title)
                .setMessage(getString(R.string.bt_key_verdict_no_key_body,
                        getString(R.string.btn_test_connection), getString(R.string.bt_key_s1_5),
                        getString(R.string.bt_key_s2_2)))
                .setNegativeButton(R.string.bt_key_gate_btn_open_official, (d, w) -> launchOfficialApp())
                .setPositiveButton(R.string.bt_key_verdict_btn_continue, (d, w) -> proceed.run())
                .setCancelable(false));
    }

    @Override
    protected void onDestroy() {
        // Dismisses the last gate dialog so it does not outlive the activity; a Throwable from
        // dismiss is ignored, so super.onDestroy still runs.
        if (gateDialog != null && gateDialog.isShowing()) {
            try { gateDialog.dismiss(); } catch (Throwable ignored) {}
        }
        gateDialog = null;
        super.onDestroy();
    }

    private void confirmResponsibilityThenLogin() {
        // Inflated with no parent because AlertDialog places the view itself.
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_responsibility, null, false);

        // Only the positive button goes on to testConnectionAndSave; cancel leaves the saved gate
        // step as it is.
        new AlertDialog.Builder(this, R.style.BydDialog)
                .setView(view)
                .setNegativeButton("취소", null)
                .setPositiveButton("확인", (d, w) -> testConnectionAndSave())
                .setCancelable(false)
                .show();
    }

    private void testConnectionAndSave() {
        // Rereads the form now, so edits made during the gate dialogs count; invalid input stops
        // here with a toast before any network call.
        String[] in = readInputOrToast();
        if (in == null) return;
        String username = in[0];
        String password = in[1];
        String pin = in[2];

        // Clears the console first, so each attempt starts a fresh log.
        showProgress("BYD 계정 로그인 중…");
        binding.tvConsoleText.setText(getString(R.string.status_starting_test));
        
        // Strictly force Korea region
        logToConsole(getString(R.string.log_configuring_region, REGION_KR));
        
        // Create a configuration explicitly for KR region
        BydConfig targetConfig = BydConfig.fromRegion(REGION_KR);
        
        // Set up the global service holder before login
        BydServiceHolder.init(targetConfig);
        // The KR config, credentials and PIN go into the shared holder before getInstance, so the
        // service is built from this config and these values.
        BydServiceHolder.setCredentials(username, password);
        BydServiceHolder.setControlPin(pin);
        
        BydVehicleService service = BydServiceHolder.getInstance();
        // From here on, progress comes back through callbacks, which logToConsole and
        // runOnUiThread bring back to the main thread.
        logToConsole(getString(R.string.log_authenticating, username));

        // Run Login and fetch vins
        service.login(username, password, new BydApiCallback<String>() {
            @Override
            public void onSuccess(String userId) {
                // The vehicle list is fetched only after login succeeds, because it needs that
                // session.
                logToConsole(getString(R.string.log_login_success, userId));
                logToConsole(getString(R.string.log_fetching_vins));
                
                service.fetchVehicleList(new BydApiCallback<List<String>>() {
                    @Override
                    public void onSuccess(List<String> vins) {
                        // Storage, dialogs and toasts below all run on the UI thread.
                        runOnUiThread(() -> {
                            binding.layoutProgressOverlay.setVisibility(View.GONE);
                            // A null or empty list is treated as "no vehicle": nothing is stored
                            // and hasCredentials stays unchanged.
                            if (vins == null || vins.isEmpty()) {
                                logToConsole(getString(R.string.log_no_vehicles_warning));
                                // 차량이 없으면 저장하지 않고 안내만 띄운다.
                                com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                                        "OBS|GATE|VERDICT|noVehicle=true");
                                showVerdictNoVehicle();
                            } else {
                                logToConsole(getString(R.string.log_vins_found, vins.size(), vins.toString()));
                                
                                // Save credentials and config to storage
                                storageManager.setUsername(username);
                                // Saved only after both calls succeed, along with the session
                                // tokens the service holds after login.
                                storageManager.setPassword(password);
                                storageManager.setPin(pin);
                                storageManager.setRegion(REGION_KR);
                                storageManager.setUserId(userId);
                                storageManager.setSignToken(service.getSignToken());
                                storageManager.setEncryToken(service.getEncryToken());
                                
                                // Save vins joined by ,
                                StringBuilder vinsString = new StringBuilder();
                                // Joins the list with commas and no trailing comma; for example
                                // ["VIN1","VIN2"] becomes "VIN1,VIN2".
                                for (int i = 0; i < vins.size(); i++) {
                                    vinsString.append(vins.get(i));
                                    if (i < vins.size() - 1) {
                                        vinsString.append(",");
                                    }
                                }
                                storageManager.setVins(vinsString.toString());
                                
                                // Select the first vehicle if nothing is selected, or the selection is
                                // neither in the list nor the watch VIN
                                String currentSelected = storageManager.getSelectedVin();
                                String watchVin = storageManager.getWatchVin();
                                // The selection counts as the watch VIN when it is non-empty and
                                // equals the stored watch VIN, ignoring case.
                                boolean isWatchRegistered = currentSelected != null && !currentSelected.isEmpty() && watchVin != null && currentSelected.equalsIgnoreCase(watchVin);
                                // Picks the first VIN when nothing is selected, or when the
                                // selection is neither in the list nor the watch VIN. For example,
                                // selected "X" with list [A,B] and watch VIN "Y" becomes A, while
                                // selected "y" with watch VIN "Y" is kept.
                                if (currentSelected == null || currentSelected.isEmpty() || (!vins.contains(currentSelected) && !isWatchRegistered)) {
                                    storageManager.setSelectedVin(vins.get(0));
                                }
                                
                                // Set last among the stored values; maybeShowEntryGate and
                                // seedLegacyGate check this flag.
                                storageManager.setHasCredentials(true);
                                com.cyvovik.bydautolock.log.LogManager.log("AutoLockService", "온보딩 · 로그인 성공");

                                logToConsole(getString(R.string.log_save_success));
                                Toast.makeText(SettingAuthActivity.this,
                                        getString(R.string.toast_connection_verified), Toast.LENGTH_SHORT).show();

                                // 로그인 직후 워치 자가인증을 이어서 시작한다.
                                showProgress("로그인 성공 · 블루투스 키 발급 시작");
                                logToConsole("계정 로그인 완료 — 워치 자가인증 시작(본앱 불필요, 차 불필요)…");
                                // Starts the watch authorization at once with the same logged-in
                                // service; its progress messages update both the overlay and the
                                // console.
                                com.cyvovik.bydautolock.bydapi.SelfWatchAuthFlow.establish(
                                        getApplicationContext(), service, new com.cyvovik.bydautolock.bydapi.SelfWatchAuthFlow.Listener() {
                                    @Override public void onProgress(String message) {
                                        runOnUiThread(() -> {
                                            showProgress(message);
                                            logToConsole("워치 인증 · " + message);
                                        });
                                    }
                                    @Override public void onComplete(com.cyvovik.bydautolock.model.TokenInfoBean tokenInfo) {
                                        runOnUiThread(() -> {
                                            // Success hides the overlay and goes on to the BLE key
                                            // check and routing.
                                            binding.layoutProgressOverlay.setVisibility(View.GONE);
                                            logToConsole("★워치 자가인증 완료 — 로그인 한 번으로 워치 인증까지 성공");
                                            goNextAfterAuth();
                                        });
                                    }
                                    @Override public void onError(String stage, String message) {
                                        runOnUiThread(() -> {
                                            // A failure here is only logged, then the flow goes on
                                            // like success, because login and saving have already
                                            // finished.
                                            binding.layoutProgressOverlay.setVisibility(View.GONE);
                                            logToConsole("워치 자가인증 미완(" + stage + "): " + message);
                                            // 로그인은 성공했으므로 다음 단계로 넘어간다.
                                            goNextAfterAuth();
                                        });
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMsg, Exception e) {
                        runOnUiThread(() -> {
                            binding.layoutProgressOverlay.setVisibility(View.GONE);
                            // Uses the callback's message if present, otherwise the exception's
                            // message, and "Unknown error" only when both are null.
                            String err = errorMsg != null ? errorMsg : (e != null ? e.getMessage() : "Unknown error");
                            Log.e(TAG, "Fetch vehicle list failed", e);
                            logToConsole(getString(R.string.log_fetch_failed, err));
                            Toast.makeText(SettingAuthActivity.this, getString(R.string.toast_fetch_vins_failed), Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            }

            @Override
            public void onError(String errorMsg, Exception e) {
                runOnUiThread(() -> {
                    binding.layoutProgressOverlay.setVisibility(View.GONE);
                    // Same fallback order as above, with "Invalid email or password" as the final
                    // default text.
                    String err = errorMsg != null ? errorMsg : (e != null ? e.getMessage() : "Invalid email or password");
                    Log.e(TAG, "Authentication failed", e);
                    com.cyvovik.bydautolock.log.LogManager.log("AutoLockService", "온보딩 · 로그인 실패 · " + err);
                    logToConsole(getString(R.string.log_auth_failed, err));
                    Toast.makeText(SettingAuthActivity.this, getString(R.string.toast_auth_failed), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
}
