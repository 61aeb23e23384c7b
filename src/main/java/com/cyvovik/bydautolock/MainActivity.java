/*
 * Main screen of the app. It shows the car's lock and climate state and the Bluetooth signal
 * readings from AutoLockForegroundService, and it lets the user lock, unlock, open the trunk, run
 * the climate, and set the signal thresholds behind auto lock and unlock. onCreate sends the user
 * to the auth or Bluetooth setup screen when credentials or a paired device are absent, then wires
 * the controls. onResume registers three broadcast receivers and a service state listener, starts
 * the service, and starts a 3-second poll, and onPause undoes these steps. Lock, battery and
 * climate state reach the same fields from three places: static snapshots on the service, direct
 * status fetches through the vehicle API with retry and re-login, and broadcasts from the service.
 * Manual commands go to the service by intent first and fall back to direct API calls, guarded by
 * in-flight flags and main-thread retry handlers that onPause and onDestroy cancel.
 */
package com.cyvovik.bydautolock;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.slider.RangeSlider;
import com.cyvovik.bydautolock.bydapi.AcTempScale;
import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydVehicleService;
import com.cyvovik.bydautolock.databinding.ActivityMainBinding;
import com.cyvovik.bydautolock.log.LogDatabaseHelper;
import com.cyvovik.bydautolock.log.LogEntry;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.model.VehicleStatus;
import com.cyvovik.bydautolock.model.VehicleStatus.LockState;
import com.cyvovik.bydautolock.service.AutoLockForegroundService;
import com.cyvovik.bydautolock.service.FailureAlertText;
import com.cyvovik.bydautolock.service.NotificationUxPolicy;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.storage.VehicleKeyResolver;
import com.cyvovik.bydautolock.ui.HvacProbeActivity;
import com.cyvovik.bydautolock.ui.LogActivity;
import com.cyvovik.bydautolock.ui.PermissionResultPolicy;
import com.cyvovik.bydautolock.ui.SettingAuthActivity;
import com.cyvovik.bydautolock.ui.SettingBluetoothActivity;
import com.cyvovik.bydautolock.ui.SettingThresholdActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Most fields are touched only on the main thread. statusInFlight and manualInFlight are volatile
 * because they are cleared directly inside API callbacks, and this class posts all UI work from
 * those callbacks through runOnUiThread.
 */
public class MainActivity extends AppCompatActivity {
    private ActivityMainBinding binding;
    private StorageManager storageManager;
    private boolean isAcRunning = false;
    /**
     * A user whose last-seen version code is below this value and who can already control the
     * vehicle is sent once to the auth screen. onCreate stores the current code before
     * redirecting, so the check does not fire again.
     */
    private static final int REAUTH_REQUIRED_BELOW_VC = 148;
    /**
     * This is the climate session length passed to startClimate and adjustClimateTemp. In
     * milliseconds it is 15 * 60,000 = 900,000, the value carried by the MANUAL_AC_OBSERVED
     * broadcast.
     */
    private static final int MANUAL_AC_SESSION_MINUTES = 15;
    private static final long MANUAL_AC_SESSION_MS = MANUAL_AC_SESSION_MINUTES * 60_000L;
    /**
     * This reuses the policy's banner request code, so PermissionResultPolicy.decide can tell a
     * banner-triggered location request apart from the startup bundle request.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = PermissionResultPolicy.REQ_LOCATION_BANNER;
    /**
     * This is the period of freshRunnable, which re-reads the service snapshot, the meta line, the
     * console and the pause button every 3 seconds while resumed.
     */
    private static final long ACTIVITY_POLL_MS = 3000L;
    /**
     * 180,000 ms is 3 minutes. It is shared by the proactive re-login in onResume and the re-login
     * after repeated busy replies, so neither logs in again within 3 minutes of the last attempt.
     */
    private static final long STATUS_RELOGIN_COOLDOWN_MS = 180000L;
    /**
     * After a status read returns UNKNOWN, one follow-up read is scheduled 20 seconds later.
     */
    private static final long UNKNOWN_RETRY_DELAY_MS = 20000L;
    /**
     * Static, so the re-login cooldown lasts across activity instances in the same process,
     * including the recreate() done on a theme change.
     */
    private static long sLastStatusReloginMs;
    
    /**
     * Each of these three handlers holds one kind of pending work. cancelManualRetryCallbacks can
     * then clear each one with removeCallbacksAndMessages(null) without touching unrelated
     * callbacks.
     */
    private final android.os.Handler manualRetryHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final android.os.Handler manualAcRetryHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final android.os.Handler acTempReapplyHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    
    /**
     * These are kept as fields so setCheckedSilently can detach and reattach the same listener
     * around programmatic state changes.
     */
    private CompoundButton.OnCheckedChangeListener acToggleListener;
    private CompoundButton.OnCheckedChangeListener autoStartToggleListener;
    /**
     * True while a temperature reapply is scheduled but not yet run. onStopTrackingTouch reads it
     * to reschedule a reapply that a new touch had cancelled.
     */
    private boolean acReapplyPending = false;
    
    /**
     * This holds the knob's running tint animation so the next ACTION_DOWN can cancel it before
     * tinting the knob with the accent colour.
     */
    private android.animation.ValueAnimator knobGlowAnim;
    
    private AlertDialog carModelDialog;
    /**
     * dispLock and dispUnlock hold the thumb values the slider last showed after loading or
     * saving. Integer.MIN_VALUE means unknown, and then any released value counts as moved.
     */
    private int dispLock = Integer.MIN_VALUE;

    private int dispUnlock = Integer.MIN_VALUE;
    /**
     * This allows one log export at a time. The share listener claims it with compareAndSet, and
     * the worker thread releases it on both the success path and the failure path.
     */
    private final java.util.concurrent.atomic.AtomicBoolean logExportInProgress =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    // Only a toggle change shortly after a real touch on the AC switch is treated as a user request.
    private long acToggleTouchArmedUntilMs = 0;

    /**
     * This is the action of the banner now shown. showBanner replaces it, and the fix button reads
     * it when clicked, so the button runs the latest banner's action.
     */
    private Runnable bannerAction;

    /**
     * Registered in onResume and unregistered in onPause. It reacts only to adapter state changes,
     * and only STATE_ON counts as enabled, so turning-on and turning-off states show the warning.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra yields Integer.MIN_VALUE, which is not STATE_ON, so it is shown
                // as off.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                updateBluetoothWarningUI(state == BluetoothAdapter.STATE_ON);
                renderHealthBanner();
            }
        }
    };

    /**
     * Receives the service's climate result. Intents without "ac_on" are ignored. Any result ends
     * the in-flight AC command, which also disarms the 40-second watchdog because that watchdog
     * checks isAcInFlight.
     */
    private final BroadcastReceiver acUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !intent.hasExtra("ac_on")) return;
            boolean known = intent.getBooleanExtra("ac_known", true);
            // An unconfirmed climate state is shown as off.
            boolean on = known && intent.getBooleanExtra("ac_on", false);
            setAcInFlight(false);
            isAcRunning = on;
            vehicleAc = on;
            renderAcStatusLine();
            // The label marks an unconfirmed state. A missing "ac_known" extra defaults to true,
            // so older senders are taken as confirmed.
            if (binding != null) {
                binding.btnAcToggle.setEnabled(true);
                try {
                    binding.tvAcLabel.setText(known ? "에어컨" : "에어컨 · 확인 안 됨");
                } catch (Throwable ignored) {
                }
            }
            // Moves the switch without firing acToggleListener, so a state report never sends a
            // new climate command.
            setCheckedSilently(binding.btnAcToggle, acToggleListener, on);
        }
    };

    /**
     * The service reports its door and trunk command activity here. Both flags default to false
     * when their extras are absent, which hides both spinners.
     */
    private final BroadcastReceiver cmdUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            cmdBusy = intent.getBooleanExtra("busy", false);
            trunkBusy = intent.getBooleanExtra("trunk", false);
            renderCommandBusy();
        }
    };

    /**
     * This is the time of the last applied known lock state. Zero means none yet:
     * renderVehicleMeta then does nothing, and onResume starts a fetch.
     */
    private long vehicleStatusTime = 0;


    private boolean vehicleLocked = false;

    private boolean vehicleAc = false;

    /**
     * Each AC command that arms a watchdog increments acInFlightGen. A watchdog from an older
     * command then sees a different generation and leaves the newer command alone.
     */
    private boolean isAcInFlight = false;
    private long acInFlightGen = 0;

    /**
     * A value of 0 is shown as "battery unknown" in renderVehicleMeta rather than as 0%.
     */
    private int vehicleBattery = 0;

    /**
     * The poll reposts itself after each run. onResume removes any queued copy before posting, so
     * only one chain runs, and onPause removes it to stop the loop.
     */
    private final android.os.Handler freshHandler = new android.os.Handler();
    private final Runnable freshRunnable = new Runnable() {
        @Override
        public void run() {
            pullServiceStatus();
            renderVehicleMeta();
            refreshActivityLog();
            updatePauseButton();
            freshHandler.postDelayed(this, ACTIVITY_POLL_MS);
        }
    };

    /**
     * This is the time of the last read that returned UNKNOWN. When it is newer than
     * vehicleStatusTime, the meta line shows that the vehicle sent no state instead of the "stale"
     * note.
     */
    private long lastUnknownQueryMs = 0;
    
    /**
     * Allows at most one pending UNKNOWN retry. onPause clears the handler, and onResume resets
     * the flag so a new retry can be armed.
     */
    private boolean unknownRetryArmed = false;
    private final android.os.Handler unknownRetryHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Set by a fresh fetch (retry 0) and cleared when the chain ends. Taps on refresh while it is
     * set return at once, while retries 1 to 3 run under the same flag.
     */
    private volatile boolean statusInFlight = false;

    /**
     * Per activity instance, so the migration dialog shows at most once per screen instance. A new
     * instance may show it again while the gap is still too narrow.
     */
    private boolean thresholdMigrationShown = false;

    /**
     * While false, the operating-range card swallows touches and the RangeSlider is disabled. A
     * double tap sets it, and onPause clears it.
     */
    private boolean operatingRangeUnlocked = false;

    /**
     * True while syncAutoToggles writes the auto-lock and auto-unlock boxes, so their listeners do
     * not save values or switch the service.
     */
    private boolean syncingToggles = false;

    /**
     * True from the start of a direct manual lock or unlock until its final success or failure,
     * across automatic retries. A second tap during that time is ignored.
     */
    private volatile boolean manualInFlight = false;

    /**
     * Clears the listener, sets the state, then restores the listener, so the change never reaches
     * the listener. When the button already shows the wanted state, nothing is touched.
     */
    private void setCheckedSilently(CompoundButton button, CompoundButton.OnCheckedChangeListener listener, boolean checked) {
        if (button == null) return;
        if (button.isChecked() != checked) {
            button.setOnCheckedChangeListener(null);
            button.setChecked(checked);
            button.setOnCheckedChangeListener(listener);
        }
    }

    /**
     * Returns a short display name for the stored model: four known models map to fixed names.
     * Other values keep their text, minus the first four characters when they start with the
     * prefix tested on the default branch. Null or empty gives "", which slideLabelText reads as
     * no name.
     */
    private String carDisplayName() {
        String carModel = storageManager.getCarModel();
        if (carModel == null || carModel.isEmpty()) return "";
        switch (carModel) {
            case "BYD SEALION 7": return "씨라이언7";
            case "BYD DOLPHIN": return "돌핀";
            case "BYD SEAL": return "씰";
            case "BYD ATTO 3": return "아토3";
            default: return carModel.startsWith("BYD ") ? carModel.substring(4) : carModel;
        }
    }

    /**
     * Set by cmdUiReceiver and seeded in onResume from the service. renderCommandBusy turns them
     * into the spinners and the dimmed trunk button.
     */
    private boolean cmdBusy = false;
    private boolean trunkBusy = false;


    /**
     * With no name the label is the generic slide hint. Otherwise the name is inserted, for
     * example "밀어서 돌핀 잠금 해제  →".
     */
    private String slideLabelText() {
        String name = carDisplayName();
        return name.isEmpty() ? "밀어서 잠금 해제  →" : ("밀어서 " + name + " 잠금 해제  →");
    }

    /**
     * While a door command is busy, the last-command line shows a processing note. Once clear, it
     * is rebuilt from the service's current snapshot. Any view error is swallowed so a broadcast
     * cannot crash the screen.
     */
    private void renderCommandBusy() {
        try {
            if (binding == null) return;
            binding.pbLockBusy.setVisibility(cmdBusy ? View.VISIBLE : View.GONE);
            binding.pbTrunkBusy.setVisibility(trunkBusy ? View.VISIBLE : View.GONE);
            binding.btnTrunkToggle.setAlpha(trunkBusy ? 0.45f : 1.0f);
            if (cmdBusy) {
                binding.tvLastApiCall.setText("명령 처리 중…");
            } else {
                renderRecentControlLine(AutoLockForegroundService.getCurrentState());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Running shows the stored target with one decimal, for example 22.5 becomes "22.5" inside the
     * running string. Otherwise it shows the stopped string.
     */
    private void renderAcStatusLine() {
        if (binding == null) return;
        try {
            binding.tvAcStatus.setText(isAcRunning
                    ? getString(R.string.ac_status_running, String.format(Locale.getDefault(), "%.1f", storageManager.getAcTargetTemp()))
                    : getString(R.string.ac_status_stopped));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Formats the service's last command result with its time, for example "result · 14:03:22". A
     * null snapshot or result shows the placeholder and removes the transport icon.
     */
    private void renderRecentControlLine(AutoLockForegroundService.ServiceStateSnapshot snapshot) {
        if (binding == null) return;
        if (snapshot == null || snapshot.lastApiCallResult == null) {
            binding.tvLastApiCall.setText(getString(R.string.last_command_placeholder));
            renderRecentControlTransport(false);
            return;
        }
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // The time suffix is added only when a time was recorded. A zero timestamp gives the bare
        // result text.
        String timeStr = snapshot.lastApiCallTime > 0 ? " · " + sdf.format(new Date(snapshot.lastApiCallTime)) : "";
        binding.tvLastApiCall.setText(getString(R.string.last_command_label, snapshot.lastApiCallResult + timeStr));
        renderRecentControlTransport(true);
    }

    /**
     * Picks a Bluetooth or Wi-Fi icon from the service's last transport flag and sizes it to 16
     * dp. For example, density 2.75 gives Math.round(44.0) = 44 px. mutate() keeps the tint off
     * other users of the same drawable resource.
     */
    private void renderRecentControlTransport(boolean visible) {
        if (!visible) {
            binding.tvLastApiCall.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            return;
        }
        boolean ble = AutoLockForegroundService.sRecentControlViaBle;
        Drawable icon = ContextCompat.getDrawable(this, ble
                ? R.drawable.ic_notif_ble
                : R.drawable.ic_notif_wifi);
        if (icon != null) {
            int px = Math.round(16f * getResources().getDisplayMetrics().density);
            icon = icon.mutate();
            icon.setBounds(0, 0, px, px);
            DrawableCompat.setTint(icon, ContextCompat.getColor(
                    this, ble ? R.color.byd_ok : R.color.byd_t3));
        }
        binding.tvLastApiCall.setCompoundDrawablesRelative(icon, null, null, null);
    }

    /**
     * Runs on a worker thread: it reads up to 400 stored entries, filters and formats them, and
     * posts the result to the console. A database error returns quietly and leaves the old text in
     * place.
     */
    private void refreshActivityLog() {
        new Thread(() -> {
            List<LogEntry> entries;
            try {
                entries = LogDatabaseHelper.getInstance(this).getRecentLogs(400);
            } catch (Exception ignored) {
                return;
            }
            java.util.List<LogEntry> filtered = new java.util.ArrayList<>();
String lastMessage = null;
for (LogEntry entry : entries) {
    String msg = entry.getMessage();
    // Drops null messages, raw RSSI lines, and repeats. lastMessage is updated only after a kept
    // entry, so a run such as A, A, B keeps A and B. At most 120 entries survive.
    if (msg == null || msg.contains("RSSI raw") || msg.equals(lastMessage)) continue;
    filtered.add(entry);
    if (filtered.size() >= 120) break;
    lastMessage = msg;
}
// Reverses the kept order before rendering, so the last line appended is the first one the query
// returned.
java.util.Collections.reverse(filtered);
            android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            int lvlBlue = android.graphics.Color.parseColor("#4AA3FF");
for (LogEntry entry : filtered) {
    String msg = entry.getMessage();
    int start = sb.length();
    sb.append("[").append(sdf.format(new java.util.Date(entry.getTimestamp()))).append("] ").append(msg).append("\n");
    // Lines from Bluetooth command traffic are tinted blue over their full width, timestamp
    // included.
    if (isBleActionLine(msg)) {
        sb.setSpan(new android.text.style.ForegroundColorSpan(lvlBlue), start, sb.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
            runOnUiThread(() -> {
                // canScrollVertically(1) is true when content lies below the view, meaning the
                // user has scrolled up. In that case the position is kept. Otherwise the view is
                // pinned to the newest line after the text is laid out.
                boolean canScrollDown = binding.svConsole.canScrollVertically(1);
                binding.tvConsoleText.setText(sb.length() == 0 ?
                        "활동 기록 없음 (디버그 로깅을 켜주세요)" : sb);
                if (!canScrollDown) {
                    binding.svConsole.post(() -> binding.svConsole.fullScroll(View.FOCUS_DOWN));
                }
            });
        }).start();
    }

    /**
     * Matches the four markers that Bluetooth send and acknowledge log lines carry. A null message
     * never matches.
     */
    private static boolean isBleActionLine(String message) {
        if (message == null) return false;
        return message.contains("via=BLE")
                || message.contains("=ACK_BLE")
                || message.contains("mode=CORE_BLE")
                || message.contains("OBS|BLE|SEND");
    }

    /**
     * Copies the service's static snapshot into the card only when it is newer than what is shown
     * and its lock state is known. The climate label says "unconfirmed" when storage holds no
     * climate belief. The auto-start toggle is resynced on every call, even when no new snapshot
     * arrived.
     */
    private void pullServiceStatus() {
        long lastStatusTime = AutoLockForegroundService.sLastKnownStatusMs;

        if (lastStatusTime > vehicleStatusTime
                && AutoLockForegroundService.sLastKnownLock != VehicleStatus.LockState.UNKNOWN) {
            boolean locked = AutoLockForegroundService.sLastKnownLock == VehicleStatus.LockState.LOCKED;
            int color = ContextCompat.getColor(this, locked ? R.color.byd_ok : R.color.byd_warn);
            
            binding.tvVehicleState.setText(locked ? "잠김" : "열림");
            binding.tvVehicleState.setTextColor(color);
            binding.ivVehicleRing.setImageResource(locked ? R.drawable.ic_byd_lock_closed : R.drawable.ic_byd_lock_open);
            binding.ivVehicleRing.setColorFilter(color);
            vehicleLocked = locked;


            vehicleBattery = AutoLockForegroundService.sLastKnownBattery;
            isAcRunning = AutoLockForegroundService.sLastKnownClimate;
            vehicleAc = isAcRunning;

            setCheckedSilently(binding.btnAcToggle, acToggleListener, vehicleAc);
            try {
                binding.tvAcLabel.setText(storageManager == null || storageManager.getUiClimateBelief() != null
                        ? "에어컨" : "에어컨 · 확인 안 됨");
            } catch (Throwable ignored) {
            }

            // Records the snapshot time so the 3-second poll does not reapply the same snapshot on
            // each tick.
            vehicleStatusTime = lastStatusTime;
            renderVehicleMeta();
        }
        syncAutoStartToggle();
    }

    /**
     * Shows auto start as on only when auto AC on unlock is enabled and an audio Bluetooth device
     * is configured, matching the gate in autoStartToggleListener.
     */
    private void syncAutoStartToggle() {
        boolean on = storageManager.isAutoAcOnUnlock() && storageManager.isAudioBtConfigured();
        setCheckedSilently(binding.btnAutoStartToggle, autoStartToggleListener, on);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode is set before super.onCreate so this instance inflates with the saved theme.
        applySavedTheme();
        super.onCreate(savedInstanceState);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        storageManager = ((BydAutoLockApplication) getApplication()).getStorageManager();

        // Order matters: the new version code is saved before the redirect, so the re-auth check
        // fires once. Users who cannot control the vehicle yet are stamped and handled by the next
        // check instead.
        int seen = storageManager.getLastSeenVersionCode();
        if (seen < REAUTH_REQUIRED_BELOW_VC && storageManager.canControlVehicle()) {
            storageManager.setLastSeenVersionCode(BuildConfig.VERSION_CODE);
            com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                    "OBS|AUTH|UPGRADE_REAUTH|fromVc=" + seen + "|toVc=" + BuildConfig.VERSION_CODE);
            startActivity(new Intent(this, SettingAuthActivity.class));
            finish();
            return;
        }
        storageManager.setLastSeenVersionCode(BuildConfig.VERSION_CODE);

        if (!storageManager.canControlVehicle()) {
            startActivity(new Intent(this, SettingAuthActivity.class));
            finish();
            return;
        }
        // No paired device MAC and no skipped onboarding sends the user to Bluetooth setup. A
        // skipped onboarding lets the screen open without a device, and renderBleBanner then shows
        // a warning.
        boolean hasBluetooth = storageManager.getDeviceMac() != null && !storageManager.getDeviceMac().isEmpty();
        if (!hasBluetooth && !storageManager.isOnboardingSkipped()) {
            startActivity(new Intent(this, SettingBluetoothActivity.class));
            finish();
            return;
        }
        // Runs only after all redirect checks pass, so setup and permission requests never run for
        // an activity that is finishing.
        ensureRuntimePermissions();
        setupAcSelectors();
        setupAcTempSeek();
        setupOperatingRange();
        setupManualControls();
        setupControlButtons();
        setupSettingsShortcuts();
        setupBatteryWarning();
        setupVehicleSwitcher();
        setupVehicleStatusCard();
        setupSlideUnlock();
        // While a finger is on the console, the parent is kept from taking the gesture so the
        // inner scroll view can scroll. The hold is released on ACTION_UP, and returning false
        // lets the view handle the event itself.
        binding.svConsole.setOnTouchListener((v, event) -> {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            return false;
        });
        setupThemeToggle();
        binding.btnMenu.setOnClickListener(v -> binding.drawerLayout.openDrawer(androidx.core.view.GravityCompat.END));
    }

    /**
     * Reads the "theme" preference, which defaults to "dark". "light" maps to MODE_NIGHT_NO,
     * "system" to MODE_NIGHT_FOLLOW_SYSTEM, and any other value to MODE_NIGHT_YES.
     */
    private void applySavedTheme() {
        android.content.SharedPreferences prefs = getSharedPreferences("byd_ui", MODE_PRIVATE);
        String mode = prefs.getString("theme", "dark");
        int delegateMode = "light".equals(mode) ? AppCompatDelegate.MODE_NIGHT_NO
                : ("system".equals(mode) ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : AppCompatDelegate.MODE_NIGHT_YES);
        AppCompatDelegate.setDefaultNightMode(delegateMode);
    }

    private void setupThemeToggle() {
        binding.themeSys.setOnClickListener(v -> setUiTheme("system"));
        binding.themeLight.setOnClickListener(v -> setUiTheme("light"));
        binding.themeDark.setOnClickListener(v -> setUiTheme("dark"));
        highlightTheme();
    }

    /**
     * Marks the pill matching the saved mode with the card background, primary colour and bold
     * text, and resets the other two. An unknown stored value leaves all three unselected.
     */
    private void highlightTheme() {
        android.content.SharedPreferences prefs = getSharedPreferences("byd_ui", MODE_PRIVATE);
        String mode = prefs.getString("theme", "dark");
        TextView[] pills = {binding.themeSys, binding.themeLight, binding.themeDark};
        String[] modes = {"system", "light", "dark"};
        for (int i = 0; i < pills.length; i++) {
            boolean selected = modes[i].equals(mode);
            pills[i].setBackgroundResource(selected ? R.drawable.bg_byd_card : 0);
            pills[i].setTextColor(ContextCompat.getColor(this, selected ? R.color.byd_t1 : R.color.byd_t2));
            pills[i].setTypeface(null, selected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
    }

    /**
     * Saves the mode, sets the default night mode, and recreates the activity so the new theme
     * applies to this screen at once.
     */
    private void setUiTheme(String mode) {
        getSharedPreferences("byd_ui", MODE_PRIVATE).edit().putString("theme", mode).apply();
        applySavedTheme();
        recreate();
    }

    /**
     * For example, 8 dp at density 3.0 gives 24 px.
     */
    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * A drag-to-unlock knob. Releasing it within 6 dp of the far end clicks the manual unlock
     * button. Releasing it anywhere else animates it back.
     */
    private void setupSlideUnlock() {
        final View knob = binding.slideKnob;
        final View track = binding.slideUnlock;
        final TextView label = binding.slideLabel;
        label.setText(slideLabelText());
        knob.setOnTouchListener(new View.OnTouchListener() {
            float dx;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Travel is the track width minus the knob and 8 dp of padding. For example, with
                // a 900 px track, a 150 px knob and density 3, travel is 900 - 150 - 24 = 726 px.
                // A zero or negative value means the views are not laid out yet, so the touch is
                // refused.
                float maxTravel = track.getWidth() - knob.getWidth() - dpToPx(8);
                if (maxTravel <= 0) return false;
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        if (knobGlowAnim != null) {
                            knobGlowAnim.cancel();
                            knobGlowAnim = null;
                        }
                        knob.setBackgroundTintList(ColorStateList.valueOf(
                                ContextCompat.getColor(MainActivity.this, R.color.byd_accent)));
                        // Stores the finger's offset from the knob's current position so the knob
                        // does not jump under the finger when dragging starts.
                        dx = e.getRawX() - knob.getTranslationX();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float tx = e.getRawX() - dx;
                        tx = Math.max(0, Math.min(maxTravel, tx));
                        knob.setTranslationX(tx);
                        // The label fades as the knob moves. At 363 of 726 px its alpha is 1 - 0.5
                        // = 0.5.
                        label.setAlpha(1f - (tx / maxTravel));
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        knobGlowAnim = glowPulse(knob);
                        // The release threshold is travel minus 6 dp. With 726 px at density 3 it
                        // is 726 - 18 = 708 px, so any release at 708 px or more counts.
                        float hitEdge = maxTravel - dpToPx(6);
                        if (knob.getTranslationX() >= hitEdge) {
                            knob.setTranslationX(maxTravel);
                            label.setText("✓ 해제 요청됨");
                            label.setAlpha(1f);
                            // performClick runs the unlock button's own listener, so the same VIN
                            // and credential checks apply as for a tap on the button.
                            binding.btnManualUnlock.performClick();
                            // After 800 ms the knob slides home and the label returns to the slide
                            // hint, whatever the unlock result.
                            knob.postDelayed(() -> {
                                knob.animate().translationX(0).setDuration(200).start();
                                label.setText(slideLabelText());
                                label.animate().alpha(1f).setDuration(200).start();
                            }, 800);
                        } else {
                            knob.animate().translationX(0).setDuration(150).start();
                            label.animate().alpha(1f).setDuration(150).start();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Shows at most one banner, checked in this order: Bluetooth off, location denied, activity
     * recognition denied, battery optimization still applied. The first failure wins, and when all
     * pass the banner is hidden. Below API 29 the activity check counts as granted.
     */
    private void renderHealthBanner() {
        boolean locOk = hasForegroundLocationPermission();
        boolean physOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION)
                == PackageManager.PERMISSION_GRANTED;
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        boolean btOn = bt != null && bt.isEnabled();

        if (!btOn) {
            // Bluetooth and location failures use the critical style because the code's own texts
            // state that auto lock stops working without them.
            showBanner("블루투스가 꺼져 자동 잠금·해제가 작동하지 않습니다", true, () -> {
                try {
                    startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                } catch (Exception e) {
                    try {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    } catch (Exception ignored) {
                    }
                }
            });
        } else if (!locOk) {
            showBanner("위치 권한이 꺼져 자동 잠금이 작동하지 않습니다", true, this::requestForegroundLocation);
        } else if (!physOk) {
            showBanner("걸음 권한이 꺼져 즉시 잠금이 제한됩니다", false,
                    () -> ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                            PermissionResultPolicy.REQ_STEPS_BANNER));
        } else if (!isBatteryExcluded()) {
            showBanner("배터리 최적화 제외가 필요합니다", false, () -> {
                Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                try {
                    startActivity(i);
                } catch (Exception ignored) {
                }
            });
        } else {
            binding.layoutBatteryWarning.setVisibility(View.GONE);
        }
    }

    /**
     * A missing PowerManager counts as excluded, so the battery banner is not shown in that case.
     */
    private boolean isBatteryExcluded() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        return pm == null || pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * All banners share one layout. The fix button's listener reads bannerAction at click time, so
     * it runs the action of the banner shown last and replaces the listener set in
     * setupBatteryWarning.
     */
    private void showBanner(String text, boolean critical, Runnable action) {
        binding.layoutBatteryWarning.setVisibility(View.VISIBLE);
        binding.layoutBatteryWarning.setBackgroundResource(
                critical ? R.drawable.bg_byd_banner_crit : R.drawable.bg_byd_banner);
        binding.tvBanner.setText(text);
        binding.tvBanner.setTextColor(ContextCompat.getColor(this,
                critical ? R.color.byd_danger : R.color.byd_warn));
        bannerAction = action;
        binding.btnFixBattery.setOnClickListener(v -> {
            if (bannerAction != null) bannerAction.run();
        });
    }

    /**
     * Zero maps to an empty string, so an unset time adds no text.
     */
    private String absTime(long ms) {
        if (ms == 0) return "";
        return new java.text.SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new java.util.Date(ms));
    }


    /**
     * Shows battery, last check time and an age note. The note says the vehicle sent no state when
     * a later read came back UNKNOWN. Otherwise it says "stale" once the status is more than
     * 300,000 ms (5 minutes) old. For example, a status 6 minutes old with no later UNKNOWN read
     * shows the stale note.
     */
    private void renderVehicleMeta() {
        if (vehicleStatusTime == 0) return;
        boolean stale = System.currentTimeMillis() - vehicleStatusTime > 300000;
        String batt = vehicleBattery > 0 ? ("배터리 " + vehicleBattery + "% · ") : "배터리 확인 안 됨 · ";
        String ageStr = "";
        if (lastUnknownQueryMs > vehicleStatusTime) {
            ageStr = " · " + absTime(lastUnknownQueryMs) + " 조회: 차량이 상태를 안 보냄";
        } else if (stale) {
            ageStr = " · 오래됨";
        }
        binding.tvVehicleMeta.setText(batt
                + "마지막 확인 " + absTime(vehicleStatusTime) + ageStr);
    }

    private void setupVehicleStatusCard() {
        binding.ivVehicleRefresh.setOnClickListener(v -> fetchAndShowVehicleStatus());
    }

    /**
     * Logs in again before the first status read. Missing credentials or no service go straight to
     * the fetch. The cooldown stamp is written before login, so a failed login still blocks
     * another attempt for 3 minutes. A successful login stores the new tokens and fetches 300 ms
     * later, and an error fetches anyway.
     */
    private void proactiveReloginThenFetch() {
        String user = storageManager.getUsername();
        String pw = storageManager.getPassword();
        final BydVehicleService svc = com.cyvovik.bydautolock.bydapi.BydServiceHolder.getInstance();
        if (user == null || pw == null || user.isEmpty() || pw.isEmpty() || svc == null) {
            fetchAndShowVehicleStatus();
            return;
        }
        sLastStatusReloginMs = System.currentTimeMillis();
        com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                "앱 오픈 프리로드");
        runOnUiThread(() -> binding.tvVehicleMeta.setText("세션 연결 중…"));
        svc.login(user, pw, new BydApiCallback<String>() {
            @Override
            public void onSuccess(String userId) {
                storageManager.setUserId(userId);
                storageManager.setSignToken(svc.getSignToken());
                storageManager.setEncryToken(svc.getEncryToken());
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                        () -> fetchAndShowVehicleStatus(), 300);
            }

            @Override
            public void onError(String errorMessage, Exception exception) {
                fetchAndShowVehicleStatus();
            }
        });
    }

    private void fetchAndShowVehicleStatus() {
        fetchAndShowVehicleStatus(0);
    }

    /**
     * A status chain. Retry 0 is a fresh request guarded by statusInFlight. Retries 1 and 2 follow
     * busy replies 9 seconds apart, and retry 3 follows a re-login. Example: busy at 0 s, retry 1
     * at 9 s, busy, retry 2 at 18 s, busy, then a re-login if the cooldown has passed.
     */
    private void fetchAndShowVehicleStatus(int retry) {
        // Hops to the main thread first, because the in-flight guard and the view updates below
        // assume it.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            runOnUiThread(() -> fetchAndShowVehicleStatus(retry));
            return;
        }
        if (isFinishing() || isDestroyed()) return;

        final String targetVin = getTargetVin();
        final BydVehicleService svc = com.cyvovik.bydautolock.bydapi.BydServiceHolder.getInstance();
        // Without a VIN or service the chain cannot run, so the flag is cleared and later taps are
        // not blocked.
        if (targetVin == null || targetVin.isEmpty() || svc == null) {
            statusInFlight = false;
            return;
        }

        // Retries skip the guard because statusInFlight is still set from the retry-0 call that
        // started the chain.
        if (retry == 0) {
            if (statusInFlight) return;
            statusInFlight = true;
        }
        final String retryHint = retry > 0 ? "네트워크 혼잡 · 자동 재시도 중…(" + retry + ")" : "차량 상태 확인 중…";
        runOnUiThread(() -> binding.tvVehicleMeta.setText(retryHint));

        // The request's start time goes into the lock-read broadcast, so receivers can order the
        // reading against their own events.
        final long reqAt = System.currentTimeMillis();
        svc.fetchVehicleStatus(targetVin, new BydApiCallback<VehicleStatus>() {
            @Override
            public void onSuccess(VehicleStatus status) {
                statusInFlight = false;
                String stateLabel = status.getLockState() == LockState.LOCKED ? "잠김" : (status.getLockState() == LockState.UNLOCKED ? "열림" : "미확인");
                com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                        "상태 조회 · " + stateLabel + (retry > 0 ? " (재시도 " + retry + ")" : ""));
                // Only a definite locked or unlocked reading is broadcast to the service. UNKNOWN
                // is handled by applyVehicleStatus alone.
                if (status.getLockState() == LockState.LOCKED || status.getLockState() == LockState.UNLOCKED) {
                    Intent obs = new Intent("com.cyvovik.bydautolock.action.LOCK_READ_OBSERVED")
                            .setPackage(getPackageName());
                    obs.putExtra("lock_read_locked", status.getLockState() == LockState.LOCKED);
                    obs.putExtra("lock_read_at_ms", reqAt);
                    sendBroadcast(obs);
                }
                runOnUiThread(() -> {
                    applyVehicleStatus(status);
                    refreshActivityLog();
                });
            }

            @Override
            public void onError(String errorMessage, Exception exception) {
                String msg = errorMessage == null ? "" : errorMessage;
                // A reply counts as busy when its message contains "1033" or the Korean "network
                // in use" phrase. A null message is treated as empty and is never busy.
                boolean isBusy = msg.contains("1033") || msg.contains("네트워크가 사용 중");
                if (isBusy && retry < 2) {
                    if (retry == 0) {
                        com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                                "상태 조회 · 네트워크 혼잡(1033) · 자동 재시도 중");
                    }
                    final int next = retry + 1;
                    runOnUiThread(() -> {
                        binding.tvVehicleMeta.setText("네트워크 혼잡 · 자동 재시도 중…");
                        refreshActivityLog();
                        new android.os.Handler(android.os.Looper.getMainLooper())
                                .postDelayed(() -> fetchAndShowVehicleStatus(next), 9000);
                    });
                    return;
                }
                // A third busy reply (retry 2) starts a re-login, but only when the shared
                // 3-minute cooldown has passed. Otherwise the chain ends as a busy failure.
                if (isBusy && retry == 2
                        && System.currentTimeMillis() - sLastStatusReloginMs > STATUS_RELOGIN_COOLDOWN_MS) {
                    sLastStatusReloginMs = System.currentTimeMillis();
                    reloginThenRetryStatus();
                    return;
                }
                // This point is reached on any non-busy error, on a busy reply at retry 2 inside
                // the cooldown, or on any error at retry 3.
                statusInFlight = false;
                com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                        "상태 조회 · 실패(" + errorMessage + ")");
                String hint;
                // The hint is chosen from the message. Busy gives the "account busy" text.
                // Messages with the login-related codes or words "session" or "login" ask for a
                // re-login. Anything else suggests retrying near the car.
                if (isBusy) {
                    hint = "네트워크 혼잡(계정 점유) · 잠시 후 다시 시도(로그인 정상)";
                } else if (msg.contains("1002") || msg.contains("1005") || msg.contains("1010")
                        || msg.contains("세션") || msg.contains("로그인")) {
                    hint = "로그인 필요 · 메뉴 > BYD 계정에서 재로그인";
                } else {
                    hint = "상태 조회 실패 · 차량 근처에서 다시 시도";
                }
                runOnUiThread(() -> {
                    binding.tvVehicleState.setText("확인 안 됨");
                    binding.tvVehicleState.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.byd_t2));
                    binding.ivVehicleRing.setImageResource(R.drawable.ic_byd_question);
                    binding.ivVehicleRing.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.byd_t3));
                    binding.tvVehicleMeta.setText(hint);
                    refreshActivityLog();
                });
            }
        });
    }

    /**
     * Keeps statusInFlight set during the login so refresh taps in between are ignored. Success
     * saves the tokens and resumes the chain as retry 3 after 1,500 ms. Failure, or missing
     * credentials or service, clears the flag and shows the unknown state.
     */
    private void reloginThenRetryStatus() {
        String user = storageManager.getUsername();
        String pw = storageManager.getPassword();
        final BydVehicleService svc = com.cyvovik.bydautolock.bydapi.BydServiceHolder.getInstance();
        if (user == null || pw == null || user.isEmpty() || pw.isEmpty() || svc == null) {
            statusInFlight = false;
            runOnUiThread(() -> {
                binding.tvVehicleMeta.setText("로그인 필요 · 메뉴 > BYD 계정에서 재로그인");
            });
            return;
        }
        com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                "상태 조회 · 1033 지속 · 세션 재로그인 시도(쿨다운 3분)");
        runOnUiThread(() -> {
            binding.tvVehicleMeta.setText("세션 재연결 중…");
            refreshActivityLog();
        });
        svc.login(user, pw, new BydApiCallback<String>() {
            @Override
            public void onSuccess(String userId) {
                storageManager.setUserId(userId);
                storageManager.setSignToken(svc.getSignToken());
                storageManager.setEncryToken(svc.getEncryToken());
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                        () -> fetchAndShowVehicleStatus(3), 1500);
            }

            @Override
            public void onError(String errorMessage, Exception exception) {
                statusInFlight = false;
                com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                        "상태 조회 · 세션 재로그인 실패 · " + errorMessage);
                runOnUiThread(() -> {
                    binding.tvVehicleState.setText("확인 안 됨");
                    binding.tvVehicleState.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.byd_t2));
                    binding.ivVehicleRing.setImageResource(R.drawable.ic_byd_question);
                    binding.ivVehicleRing.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.byd_t3));
                    binding.tvVehicleMeta.setText("세션 재연결 실패 · 잠시 후 다시 시도");
                    refreshActivityLog();
                });
            }
        });
    }

    /**
     * Renders a read. UNKNOWN records its time, arms one retry 20 seconds later that runs only
     * while resumed, and falls back to the service's last known lock without touching
     * vehicleStatusTime. A known read becomes the shown state and is also written into the
     * service's static snapshot.
     */
    private void applyVehicleStatus(VehicleStatus status) {
        if (status.getLockState() == VehicleStatus.LockState.UNKNOWN) {
            lastUnknownQueryMs = System.currentTimeMillis();
            if (!unknownRetryArmed) {
                unknownRetryArmed = true;
                unknownRetryHandler.postDelayed(() -> {
                    if (!isFinishing() && getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
                        fetchAndShowVehicleStatus(0);
                    }
                }, UNKNOWN_RETRY_DELAY_MS);
            }
            // The snapshot fallback keeps vehicleStatusTime unchanged, so lastUnknownQueryMs is
            // newer and renderVehicleMeta adds the note that the vehicle sent no state.
            LockState snap = com.cyvovik.bydautolock.service.AutoLockForegroundService.sLastKnownLock;
            if (snap != LockState.UNKNOWN) {
                boolean locked = snap == LockState.LOCKED;
                int color = ContextCompat.getColor(this, locked ? R.color.byd_ok : R.color.byd_warn);
                binding.tvVehicleState.setText(locked ? "잠김" : "열림");
                binding.tvVehicleState.setTextColor(color);
                binding.ivVehicleRing.setImageResource(locked ? R.drawable.ic_byd_lock_closed : R.drawable.ic_byd_lock_open);
                binding.ivVehicleRing.setColorFilter(color);
                vehicleLocked = locked;
                renderVehicleMeta();
                return;
            }
            binding.tvVehicleState.setText("확인 안 됨");
            binding.tvVehicleState.setTextColor(ContextCompat.getColor(this, R.color.byd_t2));
            binding.ivVehicleRing.setImageResource(R.drawable.ic_byd_question);
            binding.ivVehicleRing.setColorFilter(ContextCompat.getColor(this, R.color.byd_t3));
            binding.tvVehicleMeta.setText("차량이 상태를 안 보냄 · ↻ 새로고침으로 다시 시도");
            return;
        }
        boolean locked = status.getLockState() == LockState.LOCKED;
        int color = ContextCompat.getColor(this, locked ? R.color.byd_ok : R.color.byd_warn);
        binding.tvVehicleState.setText(locked ? "잠김" : "열림");
        binding.tvVehicleState.setTextColor(color);
        binding.ivVehicleRing.setImageResource(locked ? R.drawable.ic_byd_lock_closed : R.drawable.ic_byd_lock_open);
        binding.ivVehicleRing.setColorFilter(color);
        vehicleLocked = locked;
        vehicleBattery = status.getBatteryPercentage();
        vehicleStatusTime = System.currentTimeMillis();
        // Writing the service's statics lets the next pullServiceStatus and the service's
        // notification use this reading without a second query.
        com.cyvovik.bydautolock.service.AutoLockForegroundService.sLastKnownLock = status.getLockState();
        com.cyvovik.bydautolock.service.AutoLockForegroundService.sLastKnownStatusMs = vehicleStatusTime;
        // A zero battery value is not written, so a known battery level in the service is not
        // replaced by the unknown marker.
        if (vehicleBattery > 0) {
            com.cyvovik.bydautolock.service.AutoLockForegroundService.sLastKnownBattery = vehicleBattery;
        }
        sendBroadcast(new Intent("com.cyvovik.bydautolock.action.REFRESH_NOTIF").setPackage(getPackageName()));
        // Climate is updated only when the status carries climate data. The second refresh
        // broadcast adds the "ac_on" extra, and a status without climate keeps the earlier climate
        // state.
        if (status.hasClimateInfo()) {
            isAcRunning = status.isClimateOn();
            vehicleAc = isAcRunning;
            setCheckedSilently(binding.btnAcToggle, acToggleListener, vehicleAc);
            sendBroadcast(new Intent("com.cyvovik.bydautolock.action.REFRESH_NOTIF")
                    .setPackage(getPackageName()).putExtra("ac_on", isAcRunning));
        }
        renderVehicleMeta();
    }

    /**
     * Maps RSSI from -110 to -45 dBm onto the bar, clamped to 0..1. For example, -77.5 gives 32.5
     * / 65 = 0.5, so the needle sits halfway across the width minus the needle. A track of width 0
     * is not laid out, so nothing moves.
     */
    private void updateZoneNeedle(double rssi) {
        View track = binding.zoneBar;
        View needle = binding.zoneNeedle;
        int w = track.getWidth();
        if (w == 0) return;
        double min = -110.0, max = -45.0;
        double pct = Math.max(0, Math.min(1, (rssi - min) / (max - min)));
        needle.setTranslationX((float) (pct * (w - needle.getWidth())));
    }


    /**
     * Builds the account row. The model name falls back to a watch credential field, where "-"
     * counts as absent. The row is valid when control is possible, auth is not marked invalid, and
     * there is a MAC or a model name.
     */
    private void renderAuthRow() {
        String modelName = storageManager.getCarModel();
        if (modelName == null || modelName.isEmpty()) {
            String fb = com.cyvovik.bydautolock.bydapi.WatchCredentialManager
                    .vehicleField(storageManager, "modelNameOut");
            if (fb != null && !"-".equals(fb)) modelName = fb;
            else modelName = "";
        }
        String vin = storageManager.resolveCommandVin();
        String mac = storageManager.getBleMacAddress();

        boolean valid = storageManager.canControlVehicle()
                && !storageManager.isAuthInvalid()
                && ((mac != null && !mac.isEmpty()) || (modelName != null && !modelName.isEmpty()));

        if (valid) {
            // A VIN of 4 or more characters shows "…" plus its last 4, a MAC of 5 or more shows
            // "…" plus its last 5, shorter values are shown whole, and null or empty shows "-".
            String vinTail = vin != null && vin.length() >= 4 ? "…" + vin.substring(vin.length() - 4)
                    : (vin == null || vin.isEmpty() ? "-" : vin);
            String macTail = mac != null && mac.length() >= 5 ? "…" + mac.substring(mac.length() - 5)
                    : (mac == null || mac.isEmpty() ? "-" : mac);
            String carLabel = (modelName != null && !modelName.isEmpty()) ? modelName : "차량";
            String btKeyValid = storageManager.getBleDk();
            // The key prefix is green when a Bluetooth digital key is stored and orange when it is
            // empty or null.
            String btKeyPrefix = (btKeyValid != null && !btKeyValid.isEmpty())
                    ? "<font color='#1FAE43'><b>(BT Key-유효)</b></font> "
                    : "<font color='#DF8400'><b>(BT Key-설정 필요)</b></font> ";
            binding.tvAuthRow.setText(android.text.Html.fromHtml(
                    btKeyPrefix + carLabel
                            + " · VIN <b>" + vinTail + "</b> / MAC <b>" + macTail + "</b>",
                    android.text.Html.FROM_HTML_MODE_LEGACY));
            binding.tvAuthRow.setTextColor(ContextCompat.getColor(this, R.color.byd_t3));
            binding.tvAuthRow.setTypeface(null, android.graphics.Typeface.NORMAL);
        } else {
            binding.tvAuthRow.setText("⚠ 재인증이 필요합니다 · 탭하여 로그인");
            binding.tvAuthRow.setTextColor(ContextCompat.getColor(this, R.color.byd_warn));
            binding.tvAuthRow.setTypeface(null, android.graphics.Typeface.BOLD);
        }
        // The click target follows the validity computed on this render: valid rows open the key
        // guide, and invalid rows open the login screen.
        binding.tvAuthRow.setOnClickListener(v -> {
            if (valid) {
                showBtKeyGuide();
            } else {
                startActivity(new Intent(this, SettingAuthActivity.class));
            }
        });
    }

    private void showBtKeyGuide() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.bt_key_guide_title)
                .setMessage(com.cyvovik.bydautolock.ui.BtKeyGuide.emphasize(
                        com.cyvovik.bydautolock.ui.BtKeyGuide.fullBody(this),
                        androidx.core.content.ContextCompat.getColor(this, R.color.byd_ok)))
                .setPositiveButton("확인", null)
                .setNeutralButton("로그인 화면", (d, w) -> startActivity(new Intent(this, SettingAuthActivity.class)))
                .show();
    }

    /**
     * Rebuilds everything that onPause tore down. unknownRetryArmed is reset first because onPause
     * removed the pending retry. Busy flags are reseeded from the service, since command
     * broadcasts sent while paused were not received.
     */
    @Override
    protected void onResume() {
        unknownRetryArmed = false;
        super.onResume();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        updateBluetoothWarningUI(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
        syncAutoToggles();
        ContextCompat.registerReceiver(this,
                bluetoothReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this,
                acUiReceiver,
                new IntentFilter("com.cyvovik.bydautolock.action.AC_UI"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this,
                cmdUiReceiver,
                new IntentFilter("com.cyvovik.bydautolock.action.CMD_UI"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        cmdBusy = AutoLockForegroundService.lockCmdInFlight;
        trunkBusy = storageManager.isUiBusy("TRUNK");
        renderCommandBusy();
        AutoLockForegroundService.registerListener(stateListener);
        // When the master switch is off, the service is not started and the sensor rows stay
        // hidden.
        if (storageManager.isServiceEnabled()) {
            Intent serviceIntent = new Intent(this, AutoLockForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } else {
            binding.layoutSensorRows.setVisibility(View.GONE);
        }
        if (binding.slideLabel != null) {
            binding.slideLabel.setText(slideLabelText());
        }
        syncAutoStartToggle();
        applyOperatingRangeFromStorage();
        updatePauseButton();
        pullServiceStatus();
        // Fetches when nothing has been shown yet or the last status is more than 60 seconds old.
        // A re-login goes first only when the 3-minute cooldown has passed.
        if (vehicleStatusTime == 0 || System.currentTimeMillis() - vehicleStatusTime > 60000) {
            if (System.currentTimeMillis() - sLastStatusReloginMs > STATUS_RELOGIN_COOLDOWN_MS) {
                proactiveReloginThenFetch();
            } else {
                fetchAndShowVehicleStatus();
            }
        }
        // A command started before pausing is no longer tracked after resume, so the AC switch is
        // released and shown as idle.
        setAcInFlight(false);
        renderAcStatusLine();
        binding.btnAcToggle.setEnabled(true);
        refreshActivityLog();
        renderHealthBanner();
        renderAuthRow();
        renderBleBanner();
        UpdateChecker.refreshInBackground(this, this::refreshNewsUi);

        // Removing before posting keeps a single poll chain even when onResume runs twice without
        // onPause between.
        freshHandler.removeCallbacks(freshRunnable);
        freshHandler.postDelayed(freshRunnable, ACTIVITY_POLL_MS);

        maybeShowThresholdMigrationDialog();

        maybeShowAudioBtPrompt();
    }

    /**
     * Shows a non-cancelable dialog that leads to threshold settings until a car model is stored.
     * It returns early when the activity is closing, a model is set, or the dialog is already
     * showing.
     */
    private void enforceCarModelSelected() {
        if (isFinishing() || isDestroyed()) return;
        if (!storageManager.getCarModel().isEmpty()) return;
        if (carModelDialog != null && carModelDialog.isShowing()) return;
        carModelDialog = new AlertDialog.Builder(this, R.style.BydDialog)
                .setTitle("차량 선택 필요")
                .setMessage("차량을 선택해야 오토락을 사용할 수 있어요.")
                .setCancelable(false)
                .setPositiveButton("차량 선택하기", (d, w) ->
                        startActivity(new Intent(this, SettingThresholdActivity.class)))
                .show();
    }
    
    /**
     * Prompts when unlock minus lock is under 10. Example: unlock -70 and lock -78 give -70 > -69
     * as false, so the dialog shows. The flag is set before showing, so it appears once per
     * instance.
     */
    private void maybeShowThresholdMigrationDialog() {
        if (thresholdMigrationShown) return;
        int u = storageManager.getUnlockRssi();
        int l = storageManager.getLockRssi();
        if (u > l + 9) return;
        thresholdMigrationShown = true;
        new AlertDialog.Builder(this, R.style.BydDialog)
                .setTitle("작동 거리 다시 설정")
                .setMessage("간섭을 줄이기 위해 잠금 해제와 잠금 사이 거리를 10 이상으로 넓혔어요.\n"
                        + "지금 설정은 그보다 좁아서, 다시 설정해 주세요.")
                .setPositiveButton("설정하기", (d, w) ->
                        startActivity(new Intent(this, SettingThresholdActivity.class)))
                .setNegativeButton("나중에", null)
                .show();
    }

    /**
     * Asks once across launches to register audio Bluetooth. It needs a chosen car model and no
     * configured audio device, and the shown flag is saved before the dialog opens, so dismissing
     * it also counts.
     */
    private void maybeShowAudioBtPrompt() {
        if (isFinishing() || isDestroyed()) return;
        if (storageManager.getCarModel().isEmpty()) return;
        if (storageManager.isAudioBtConfigured()) return;
        if (storageManager.isAudioBtPromptShown()) return;
        storageManager.setAudioBtPromptShown(true);
        new AlertDialog.Builder(this, R.style.BydDialog)
                .setTitle("오디오 블루투스 등록")
                .setMessage("등록하면 탑승 중 오잠금을 막고 자동 시동을 쓸 수 있습니다.\n"
                        + "등록하지 않아도 잠금·해제는 동일하게 동작합니다.")
                .setPositiveButton("등록하기", (d, w) ->
                        startActivity(new Intent(this, SettingBluetoothActivity.class)))
                .setNegativeButton("나중에", null)
                .show();
    }

    /**
     * Warns while no paired device MAC is stored.
     */
    private void renderBleBanner() {
        String mac = storageManager.getDeviceMac();
        boolean missing = mac == null || mac.isEmpty();
        binding.layoutBleWarning.setVisibility(missing ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the menu dot and news badge when an update exists. The banner text joins the latest
     * name and code through UpdateLabel, and the banner is shown only when UpdateChecker allows
     * it.
     */
    private void refreshNewsUi() {
        if (isFinishing()) return;
        boolean updateAvailable = UpdateChecker.isUpdateAvailable(this);
        binding.dotMenu.setVisibility(updateAvailable ? View.VISIBLE : View.GONE);
        binding.badgeNews.setVisibility(updateAvailable ? View.VISIBLE : View.GONE);
        if (UpdateChecker.shouldShowBanner(this)) {
            String name = UpdateChecker.latestVersionName(this);
            binding.tvUpdateBanner.setText("새 버전 v"
                    + UpdateLabel.versionLabel(name, UpdateChecker.latestVersionCode(this)) + " 사용 가능");
            binding.layoutUpdateBanner.setVisibility(View.VISIBLE);
        } else {
            binding.layoutUpdateBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Reverses onResume. The range slider is sealed again, pending manual retries end, and
     * receivers, the state listener and the poll stop. Only the two AC and command receivers are
     * wrapped in try/catch.
     */
    @Override
    protected void onPause() {
        unknownRetryHandler.removeCallbacksAndMessages(null);
        setOperatingRangeUnlocked(false);
        cancelManualRetryCallbacks();
        unregisterReceiver(bluetoothReceiver);
        try { unregisterReceiver(acUiReceiver); } catch (Exception ignored) { }
        try { unregisterReceiver(cmdUiReceiver); } catch (Exception ignored) { }
        AutoLockForegroundService.unregisterListener(stateListener);
        freshHandler.removeCallbacks(freshRunnable);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Runs the same cancellation again. After onPause the handlers are empty and
        // manualInFlight is false, so this call changes nothing further.
        cancelManualRetryCallbacks();
        super.onDestroy();
    }

    /**
     * Reads manualInFlight before clearing it, so the service's command flag is released only when
     * this screen had set it for a direct manual command.
     */
    private void cancelManualRetryCallbacks() {
        boolean wasManual = manualInFlight;
        manualRetryHandler.removeCallbacksAndMessages(null);
        manualAcRetryHandler.removeCallbacksAndMessages(null);
        acTempReapplyHandler.removeCallbacksAndMessages(null);
        manualInFlight = false;
        setAcInFlight(false);
        if (wasManual) {
            com.cyvovik.bydautolock.service.AutoLockForegroundService.setLockCmdInFlightExternal(this, false);
        }
    }

    /**
     * A 30 ms tap on the default amplitude. API 26 and later use VibrationEffect. No vibrator, or
     * any error, does nothing.
     */
    private void vibrateLight() {
        try {
            android.os.Vibrator v = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(android.os.VibrationEffect.createOneShot(30, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(30);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Snaps the stored target onto the slider's scale. When the nearest step's temperature differs
     * from the stored one by more than 0.01, that snapped value is saved, so storage and slider
     * agree from the start.
     */
    private void setupAcTempSeek() {
        double saved = storageManager.getAcTargetTemp();
        int progress = AcTempScale.celsiusToProgress(saved);
        double snapped = AcTempScale.progressToCelsius(progress);
        if (Math.abs(snapped - saved) > 0.01) {
            storageManager.setAcTargetTemp((float) snapped);
        }
        binding.seekAcTemp.setMax(AcTempScale.progressMax());
        binding.seekAcTemp.setProgress(progress);
        binding.tvAcTempVal.setText(String.format(Locale.getDefault(), "%.1f°C", snapped));
        binding.seekAcTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                binding.tvAcTempVal.setText(String.format(Locale.getDefault(), "%.1f°C",
                        AcTempScale.progressToCelsius(value)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A new drag cancels any pending reapply, so no temperature is sent while the user
                // is still sliding.
                acTempReapplyHandler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                double celsius = AcTempScale.progressToCelsius(seekBar.getProgress());
                // An unchanged value (within 0.05) sends nothing new. When a reapply was pending
                // and the touch-start cancelled it, it is scheduled again so that earlier change
                // still goes out.
                if (Math.abs(celsius - storageManager.getAcTargetTemp()) < 0.05) {
                    if (isAcRunning && acReapplyPending) {
                        scheduleAcTempReapply();
                    }
                    return;
                }
                storageManager.setAcTargetTemp((float) celsius);
                // Whole degrees print without decimals and others with one, for example 22.0
                // becomes "22" and 22.5 becomes "22.5".
                String label = celsius == Math.floor(celsius) ? String.valueOf((int) celsius)
                        : String.format(Locale.getDefault(), "%.1f", celsius);
                Toast.makeText(MainActivity.this, label + "도로 변경", Toast.LENGTH_SHORT).show();
                LogManager.log("AutoLockService",
                        "AC 설정온도 변경 · " + String.format(Locale.getDefault(), "%.1f°C", celsius));
                // A new target while AC runs is pushed to the car through the debounced reapply.
                // With AC off it is only saved, and any queued reapply is dropped.
                if (isAcRunning) {
                    scheduleAcTempReapply();
                    return;
                }
                acTempReapplyHandler.removeCallbacksAndMessages(null);
                acReapplyPending = false;
            }
        });
    }

    // Debounced: the new temperature is sent once the slider has rested for a second.
    private void scheduleAcTempReapply() {
        acTempReapplyHandler.removeCallbacksAndMessages(null);
        acReapplyPending = true;
        // When it fires, it sends only if AC still runs and no AC command is in flight. It uses
        // the smooth adjust path, which skips the service route and the 40-second watchdog and
        // calls adjustClimateTemp directly.
        acTempReapplyHandler.postDelayed(() -> {
            acReapplyPending = false;
            if (isAcRunning && !isAcInFlight) {
                LogManager.log("AutoLockService",
                        "AC 켜진 상태 온도변경 → 재적용(airSet=14 부드럽게) · "
                                + String.format(Locale.getDefault(), "%.1f°C", storageManager.getAcTargetTemp()));
                sendAcCommand(true, 0, true);
            }
        }, 1000);
    }

    /**
     * Enables or disables the slider and switches the hint between "double tap to adjust" and
     * "locks when the screen is left". View errors are swallowed.
     */
    private void setOperatingRangeUnlocked(boolean unlocked) {
        operatingRangeUnlocked = unlocked;
        try {
            binding.rangeOperating.setEnabled(unlocked);
            binding.tvRangeHint.setText(unlocked ? "· 조정 후 화면 내리면 잠김" : "· 더블탭해서 조정");
            binding.tvRangeHint.setTextColor(ContextCompat.getColor(this,
                    unlocked ? R.color.byd_accent : R.color.byd_t2));
            binding.tvRangeHint.setAlpha(1f);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cancels any running animation, resets the view, then plays a flicker of 90, 120, 80 and 240
     * ms (530 ms in all) while the hint fades in over 520 ms.
     */
    private void unsealPulse(View v) {
        if (v == null) return;
        v.animate().cancel();
        v.setAlpha(1f);
        v.setScaleX(1f);
        v.setScaleY(1f);
        v.animate().alpha(0.3f).scaleX(1.015f).scaleY(1.015f).setDuration(90)
                .withEndAction(() -> v.animate().alpha(1f).setDuration(120)
                        .withEndAction(() -> v.animate().alpha(0.55f).setDuration(80)
                                .withEndAction(() -> v.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(240).start())
                                .start())
                        .start())
                .start();
        try {
            binding.tvRangeHint.setAlpha(0f);
            binding.tvRangeHint.animate().alpha(1f).setDuration(520).start();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keeps the thumbs at least 10 apart and shows live values. The label takes the min and max of
     * the two values, so it reads correctly whichever thumb is first.
     */
    private void setupOperatingRange() {
        RangeSlider range = binding.rangeOperating;
        range.setMinSeparationValue(10f);
        try {
            range.setCustomThumbDrawablesForValues(new int[]{R.drawable.thumb_lock, R.drawable.thumb_unlock});
        } catch (Throwable ignored) {
        }
        applyOperatingRangeFromStorage();
        range.addOnChangeListener((RangeSlider.OnChangeListener) (slider, value, fromUser) -> {
            List<Float> values = slider.getValues();
            if (values != null && values.size() >= 2) {
                renderOperatingLabel(Math.round(Math.min(values.get(0), values.get(1))),
                        Math.round(Math.max(values.get(0), values.get(1))));
            } else {
                renderOperatingLabel();
            }
        });
        setOperatingRangeUnlocked(false);

        // onDown returns true so the detector keeps receiving the touch sequence it needs to see a
        // double tap. A double tap unseals the card once, with a pulse and a vibration.
        GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!operatingRangeUnlocked) {
                    setOperatingRangeUnlocked(true);
                    unsealPulse(binding.cardOperatingRange);
                    vibrateLight();
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
        binding.cardOperatingRange.setOnTouchListener((v, event) -> {
            // While sealed, the card sets its own pressed state and ripple hotspot, so a touch
            // shows feedback even though the slider does not move.
            if (!operatingRangeUnlocked) {
                Drawable fg = v.getForeground();
                if (fg != null) {
                    fg.setHotspot(event.getX(), event.getY());
                }
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                }
            }
            boolean handled = detector.onTouchEvent(event);
            // performClick on every ACTION_UP keeps the card's click and accessibility events in
            // step with the touch handling.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            // While sealed the card swallows touches so the slider can't be dragged.
            return handled && !operatingRangeUnlocked;
        });

        range.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(RangeSlider slider) {
            }

            @Override
            public void onStopTrackingTouch(RangeSlider slider) {
                // Saves only thumbs that moved since the last shown values. Example: stored lock
                // -105 is shown as -100 and unlock -70. Moving only unlock to -65 saves lock -105
                // and unlock -65, and the toast reads "해제 -65 조정".
                List<Float> values = slider.getValues();
                if (values == null || values.size() < 2) return;
                int low = Math.round(Math.min(values.get(0), values.get(1)));
                int high = Math.round(Math.max(values.get(0), values.get(1)));
                // A thumb that was not moved keeps the stored value, which may lie outside the slider's range.
                boolean lockMoved = dispLock == Integer.MIN_VALUE || low != dispLock;
                boolean unlockMoved = dispUnlock == Integer.MIN_VALUE || high != dispUnlock;
                int newLock = lockMoved ? low : storageManager.getLockRssi();
                int newUnlock = unlockMoved ? high : storageManager.getUnlockRssi();
                // Nothing changed in storage, so only the shown values are updated.
                if (newLock == storageManager.getLockRssi() && newUnlock == storageManager.getUnlockRssi()) {
                    dispLock = low;
                    dispUnlock = high;
                    return;
                }
                storageManager.setLockRssi(newLock);
                storageManager.setUnlockRssi(newUnlock);
                dispLock = low;
                dispUnlock = high;
                StringBuilder msg = new StringBuilder();
                if (lockMoved) {
                    msg.append("잠금 ").append(newLock);
                }
                if (unlockMoved) {
                    if (msg.length() > 0) msg.append(" · ");
                    msg.append("해제 ").append(newUnlock);
                }
                // With neither thumb reported as moved, the toast falls back to a generic "range
                // adjusted" text. Otherwise it appends "adjusted" after the moved values.
                msg.append(msg.length() == 0 ? "작동거리 조정" : " 조정");
                Toast.makeText(MainActivity.this, msg.toString(), Toast.LENGTH_SHORT).show();
                LogManager.log("AutoLockService",
                        "작동거리 변경(메인) · 해제 " + newUnlock + " / 잠금 " + newLock);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // didPartialDeny is true when any result is denied, and showRationale is true when any
        // listed permission can still show a rationale. An empty result array, as from an
        // interrupted request, is passed on so the policy can handle it.
        boolean showRationale = false;
        boolean didPartialDeny = false;
        for (int granted : grantResults) {
            if (granted != PackageManager.PERMISSION_GRANTED) {
                didPartialDeny = true;
                break;
            }
        }

        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showRationale = true;
                break;
            }
        }

        boolean permissionsResultEmpty = grantResults.length == 0;
        PermissionResultPolicy.Action action =
                PermissionResultPolicy.decide(requestCode, permissionsResultEmpty, didPartialDeny, showRationale);

        // The policy either asks the user to tap again, opens this app's settings page (falling
        // back to general settings), or does nothing. The health banner is redrawn in every case.
        if (action == PermissionResultPolicy.Action.TOAST_RETRY) {
            Toast.makeText(this, "권한이 필요합니다 · 다시 눌러 허용해 주세요", Toast.LENGTH_SHORT).show();
        } else if (action == PermissionResultPolicy.Action.OPEN_SETTINGS) {
            Toast.makeText(this, "권한이 거부되어 있어요 · 설정에서 허용해 주세요", Toast.LENGTH_LONG).show();
            try {
                Intent appSettingsIntent = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.net.Uri.parse("package:" + getPackageName())
                );
                startActivity(appSettingsIntent);
            } catch (Exception e) {
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                } catch (Exception ignored) {}
            }
        }

        renderHealthBanner();
    }

    /**
     * Fits stored thresholds to the display without saving: lock is clamped to -100..-55 and
     * unlock to -90..-45, and unlock is raised to keep a gap of 10. For example, lock -60 and
     * unlock -52 show as -60 and -50.
     */
    private void applyOperatingRangeFromStorage() {
        int lock = storageManager.getLockRssi();
        int unlock = storageManager.getUnlockRssi();
        lock = clampInt(lock, -100, -55);
        unlock = clampInt(unlock, -90, -45);
        if (unlock - lock < 10) unlock = lock + 10;
        binding.rangeOperating.setValues((float) lock, (float) unlock);
        dispLock = lock;
        dispUnlock = unlock;
        renderOperatingLabel();
    }

    private void renderOperatingLabel() {
        renderOperatingLabel(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Integer.MIN_VALUE means "use the stored value", so the no-argument form shows storage and
     * drag updates show the live values. Lock is coloured warn and unlock ok, with a muted
     * separator.
     */
    private void renderOperatingLabel(int overLock, int overUnlock) {
        int lock = overLock == Integer.MIN_VALUE ? storageManager.getLockRssi() : overLock;
        int unlock = overUnlock == Integer.MIN_VALUE ? storageManager.getUnlockRssi() : overUnlock;

        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
        int s = sb.length();
        sb.append("잠금 ").append(String.valueOf(lock));
        sb.setSpan(new android.text.style.ForegroundColorSpan(
                ContextCompat.getColor(this, R.color.byd_warn)), s, sb.length(),
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int sepS = sb.length();
        sb.append(" · ");
        sb.setSpan(new android.text.style.ForegroundColorSpan(
                ContextCompat.getColor(this, R.color.byd_t3)), sepS, sb.length(),
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int s2 = sb.length();
        sb.append("해제 ").append(String.valueOf(unlock));
        sb.setSpan(new android.text.style.ForegroundColorSpan(
                ContextCompat.getColor(this, R.color.byd_ok)), s2, sb.length(),
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        binding.tvRangeVal.setText(sb);
    }

    private void setupAcSelectors() {
        List<String> temps = new ArrayList<>();
        // Lists 17.0 to 27.0 in 0.5 steps, which is 21 entries. Repeated addition of 0.5 is exact
        // in binary, so 27.0 is included.
        for (double t = 17.0; t <= 27.0; t += 0.5) {
            temps.add(String.format(Locale.getDefault(), "%.1f°C", t));
        }
        ArrayAdapter<String> tempAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, temps);
        tempAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spAcTemp.setAdapter(tempAdapter);

        // Selects the entry within 0.1 of the stored target. With no match, the spinner keeps
        // position 0. This spinner is disabled in setupManualControls, where the seek bar sets the
        // temperature.
        float curTemp = storageManager.getAcTargetTemp();
        for (int i = 0; i < temps.size(); i++) {
            try {
                float t = Float.parseFloat(temps.get(i).replace("°C", ""));
                if (Math.abs(t - curTemp) < 0.1) {
                    binding.spAcTemp.setSelection(i);
                    break;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        String[] windLevels = getResources().getStringArray(R.array.ac_wind_options);
        ArrayAdapter<String> windAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, windLevels);
        windAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spAcWind.setAdapter(windAdapter);

        int curWind = storageManager.getAcWindLevel();
        // A stored wind level outside the option array leaves the spinner on its default position.
        if (curWind >= 0 && curWind < windLevels.length) {
            binding.spAcWind.setSelection(curWind);
        }

        binding.spAcWind.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                storageManager.setAcWindLevel(pos);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        String[] cycleModes = getResources().getStringArray(R.array.ac_cycle_mode_options);
        ArrayAdapter<String> cycleAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cycleModes);
        cycleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spAcCycleMode.setAdapter(cycleAdapter);

        int curCycle = storageManager.getAcCycleMode();
        // Stored mode 1 shows position 1, and any other stored value shows position 0. Selecting
        // position 0 stores 2, so position 0 stands for stored value 2.
        binding.spAcCycleMode.setSelection(curCycle == 1 ? 1 : 0);

        binding.spAcCycleMode.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                int mode = pos == 1 ? 1 : 2;
                storageManager.setAcCycleMode(mode);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        binding.cbAutoAc.setChecked(storageManager.isAutoAcOnUnlock());
        binding.cbAutoAc.setOnCheckedChangeListener((btn, c) -> {
            storageManager.setAutoAcOnUnlock(c);
            notifyServiceSettingsChanged();
        });

        // Auto start is allowed only with audio Bluetooth configured. Without it, turning it on
        // shows a toast and the switch is put back without re-entering this listener. A change is
        // copied into cbAutoAc, whose own listener saves it and notifies the service again.
        binding.btnAutoStartToggle.setChecked(storageManager.isAutoAcOnUnlock() && storageManager.isAudioBtConfigured());
        autoStartToggleListener = (btn, c) -> {
            if (c && !storageManager.isAudioBtConfigured()) {
                Toast.makeText(this, "블루투스 옵션 설정 필요", Toast.LENGTH_SHORT).show();
                setCheckedSilently(binding.btnAutoStartToggle, autoStartToggleListener, false);
                return;
            }
            storageManager.setAutoAcOnUnlock(c);
            binding.cbAutoAc.setChecked(c);
            com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                    "자동 시동 " + (c ? "ON(도어공조)" : "OFF"));
            notifyServiceSettingsChanged();
        };
        binding.btnAutoStartToggle.setOnCheckedChangeListener(autoStartToggleListener);

        binding.cbAutoAcOff.setChecked(storageManager.isAutoAcOffOnLock());
        binding.cbAutoAcOff.setOnCheckedChangeListener((btn, c) -> {
            storageManager.setAutoAcOffOnLock(c);
            notifyServiceSettingsChanged();
        });

        // Ignored while syncAutoToggles writes the box. A user change is saved and logged, may
        // switch the whole service on or off, and is broadcast to the service.
        binding.cbAutoUnlock.setChecked(storageManager.isAutoUnlockOnApproach());
        binding.cbAutoUnlock.setOnCheckedChangeListener((btn, c) -> {
            if (syncingToggles) return;
            storageManager.setAutoUnlockOnApproach(c);
            com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                    "설정 · 자동 잠금해제(접근) " + (c ? "켜기" : "끄기"));
            recomputeMasterFromSubs();
            notifyServiceSettingsChanged();
        });

        binding.cbAutoLock.setChecked(storageManager.isAutoLockOnDeparture());
        binding.cbAutoLock.setOnCheckedChangeListener((btn, c) -> {
            if (syncingToggles) return;
            storageManager.setAutoLockOnDeparture(c);
            com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                    "설정 · 자동 잠금(이탈) " + (c ? "켜기" : "끄기"));
            recomputeMasterFromSubs();
            notifyServiceSettingsChanged();
        });

        binding.cbShakeToLock.setChecked(storageManager.isShakeToLock());
        binding.cbShakeToLock.setOnCheckedChangeListener((btn, c) -> {
            storageManager.setShakeToLock(c);
            com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                    "설정 · 흔들어서 즉시 잠금 " + (c ? "켜기" : "끄기"));
            notifyServiceSettingsChanged();
            // Turning shake-to-lock on shows usage notes. Turning it off only saves and
            // broadcasts.
            if (c) {
                new AlertDialog.Builder(this, R.style.BydDialog)
                        .setTitle("흔들어서 즉시 잠금")
                        .setMessage(android.text.Html.fromHtml(
                                "1. 가능한 멀어짐 자동 잠금을 믿고 대기<br>" +
                                "2. 신뢰하지 못할, 특별 상황에만 쓰세요<br>" +
                                "<font color='#e0a559'>3. 다음 해제에 영향을 미칠 수 있음</font><br>" +
                                "4. 폰을 1.5초간 강하게 흔들기-진동 발생<br>" +
                                "5. 잠금 성공 알림 확인",
                                android.text.Html.FROM_HTML_MODE_LEGACY))
                        .setPositiveButton("확인", null)
                        .show();
            }
        });

        // Debug logging is switched on at every create and the log entries are made visible, so
        // the activity console has entries to show.
        storageManager.setDebugLoggingEnabled(true);
        binding.btnViewLogs.setVisibility(View.VISIBLE);
        binding.rowViewLogs.setVisibility(View.VISIBLE);

    }

    /**
     * The finally block clears syncingToggles even if a setChecked call throws, so the listeners
     * do not stay muted.
     */
    private void syncAutoToggles() {
        syncingToggles = true;
        try {
            binding.cbAutoUnlock.setChecked(storageManager.isAutoUnlockOnApproach());
            binding.cbAutoLock.setChecked(storageManager.isAutoLockOnDeparture());
        } finally {
            syncingToggles = false;
        }
    }

    private void notifyServiceSettingsChanged() {
        // Limited to this app's package so only its own receivers get the settings refresh.
        sendBroadcast(new Intent("com.cyvovik.bydautolock.action.REFRESH_SETTINGS").setPackage(getPackageName()));
    }

    /**
     * The service is enabled exactly when auto unlock or auto lock is on. Nothing happens when the
     * master already matches, so repeated toggles do not restart the service.
     */
    private void recomputeMasterFromSubs() {
        boolean anySub = storageManager.isAutoUnlockOnApproach()
                || storageManager.isAutoLockOnDeparture();
        if (anySub != storageManager.isServiceEnabled()) {
            com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                    "자동 작동 " + (anySub ? "ON(하위 토글 켜짐)" : "OFF(하위 토글 모두 꺼짐)"));
            applyMaster(anySub);
        }
    }

    /**
     * Saves the master flag, updates the label, and starts the service (foreground on API 26 and
     * later) with the listener, or removes the listener, stops the service and hides the sensor
     * rows.
     */
    private void applyMaster(boolean enable) {
        storageManager.setServiceEnabled(enable);
        updateServiceLabel(enable);
        Intent serviceIntent = new Intent(this, AutoLockForegroundService.class);
        if (enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            AutoLockForegroundService.registerListener(stateListener);
        } else {
            AutoLockForegroundService.unregisterListener(stateListener);
            stopService(serviceIntent);
            binding.layoutSensorRows.setVisibility(View.GONE);
        }
    }

    private void updateServiceLabel(boolean running) {
        if (running) {
            binding.tvServiceDesc.setText(getString(R.string.service_active));
        } else {
            binding.tvServiceDesc.setText(getString(R.string.service_inactive));
        }
    }

    /**
     * Service updates may arrive off the main thread, so each one is posted to the UI and dropped
     * once the activity is finishing or destroyed.
     */
    private final AutoLockForegroundService.StateListener stateListener = new AutoLockForegroundService.StateListener() {
        @Override
        public void onStateUpdated(AutoLockForegroundService.ServiceStateSnapshot s) {
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                renderCommandBusy();

                BluetoothAdapter btAd = BluetoothAdapter.getDefaultAdapter();
                boolean isBtReady = btAd != null && btAd.isEnabled();

                if (s.isRunning) {
                    if (!isBtReady) {
                        binding.tvServiceDesc.setText(getString(R.string.bt_disabled_warning));
                        binding.tvServiceDesc.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.byd_warn));
                    } else {
                        binding.tvServiceDesc.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.byd_t2));
                        binding.tvServiceDesc.setText(getString(R.string.service_monitoring, s.targetDeviceName != null ? s.targetDeviceName : "차량"));
                    }
                    binding.layoutSensorRows.setVisibility(View.VISIBLE);

                    if (s.rawRssi != null) {
                        binding.tvRawRssi.setText(getString(R.string.raw_rssi_label, String.valueOf(s.rawRssi)));
                    } else {
                        binding.tvRawRssi.setText(getString(R.string.raw_rssi_placeholder));
                    }
                    
                    if (s.smoothedRssi != null) {
                        binding.tvSmoothedRssi.setText(getString(R.string.smoothed_rssi_label, String.format(Locale.getDefault(), "%.1f", s.smoothedRssi)));
                        // The strength bar takes smoothed RSSI plus 100, clamped to 0..60. For
                        // example, -72.4 gives 27.6, which the int cast truncates to 27.
                        int prog = (int) (s.smoothedRssi + 100);
                        prog = Math.max(0, Math.min(60, prog));
                        binding.pbRssiStrength.setProgress(prog);
                        updateZoneNeedle(s.smoothedRssi);
                    } else {
                        binding.tvSmoothedRssi.setText(getString(R.string.smoothed_rssi_placeholder));
                        binding.pbRssiStrength.setProgress(0);
                    }

                    // With a smoothed value, proximity is judged against stored thresholds: at or
                    // above unlock is near, at or below lock is far, and between is neutral. With
                    // unlock -65 and lock -80, -70 is neutral. Without one, the service's own
                    // state string decides.
                    if (s.smoothedRssi != null) {
                        double rssi = s.smoothedRssi;
                        int u = storageManager.getUnlockRssi();
                        int l = storageManager.getLockRssi();
                        if (rssi >= u) {
                            binding.tvProximityState.setText("가까워짐");
                            binding.tvProximityState.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.byd_ok));
                        } else if (rssi <= l) {
                            binding.tvProximityState.setText("멀어짐");
                            binding.tvProximityState.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.byd_warn));
                        } else {
                            binding.tvProximityState.setText("중립");
                            binding.tvProximityState.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.byd_t2));
                        }
                    } else if ("NEAR".equals(s.proximityState)) {
                        binding.tvProximityState.setText(getString(R.string.zone_state_near));
                        binding.tvProximityState.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.byd_ok));
                    } else {
                        binding.tvProximityState.setText(getString(R.string.zone_state_far));
                        binding.tvProximityState.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.byd_warn));
                    }

                    // While a door command is busy, the processing note keeps the line, so the
                    // snapshot's last result does not overwrite it.
                    if (cmdBusy) {
                        renderCommandBusy();
                    } else {
                        renderRecentControlLine(s);
                    }
                    pullServiceStatus();
                } else {
                    if (!isBtReady && storageManager.isServiceEnabled()) {
                        binding.tvServiceDesc.setText(getString(R.string.bt_disabled_warning));
                        binding.tvServiceDesc.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.byd_warn));
                    } else {
                        binding.tvServiceDesc.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.byd_t2));
                        binding.tvServiceDesc.setText(getString(R.string.service_inactive));
                    }
                    binding.layoutSensorRows.setVisibility(View.GONE);
                    pullServiceStatus();
                    refreshActivityLog();
                }
            });
        }
    };

    private String getTargetVin() {
        // Null and empty both map to null, so callers test one value.
        String targetVin = storageManager.resolveCommandVin();
        return targetVin == null || targetVin.isEmpty() ? null : targetVin;
    }

    /**
     * Asks VehicleKeyResolver whether the PIN and the stored watch control password give a
     * credential mode usable for direct API door control.
     */
    private boolean manualRestEligible(String pin, boolean locking) {
        return VehicleKeyResolver.restControlEligible(
                VehicleKeyResolver.resolveDoorCredentialMode(pin, storageManager.getWatchControlPwd()), locking);
    }

    /**
     * Sends a manual lock or unlock. The first attempt goes to the service as a widget action and
     * returns at once. The direct API path runs when that start throws, or on a retry. Direct
     * attempts mark the service's command flags so automatic commands can see the manual one.
     */
    private void manualControl(boolean isUnlock, String targetVin, String pin, int retryCount) {
        final View btn = isUnlock ? binding.btnManualUnlock : binding.btnManualLock;
        final String action = isUnlock ? "해제" : "잠금";

        if (retryCount == 0) {
            com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                    "OBS|MANUAL|SEND|kind=" + (isUnlock ? "UNLOCK" : "LOCK") + "|mode=CORE_BLE|src=inapp");
            try {
                ContextCompat.startForegroundService(this, new Intent(this, com.cyvovik.bydautolock.service.AutoLockForegroundService.class)
                        .setAction(isUnlock ? "com.cyvovik.bydautolock.action.WIDGET_UNLOCK"
                                : "com.cyvovik.bydautolock.action.WIDGET_LOCK")
                        .putExtra("com.cyvovik.bydautolock.extra.ACTION_SOURCE", "app_button"));
                binding.tvLastApiCall.setText(getString(isUnlock ? R.string.status_sending_unlock : R.string.status_sending_lock));
                // The service now owns the command, so the button is re-enabled and its result
                // arrives through cmdUiReceiver and the state listener.
                runOnUiThread(() -> btn.setEnabled(true));
                return;
            } catch (Throwable t) {
                com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                        "수동 코어 라우팅 실패 · REST 폴백 · " + t);
            }
        }

        if (retryCount == 0) {
            // A direct command already running from this screen causes the new tap to be ignored.
            if (manualInFlight) {
                com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                        "수동 " + action + " · 직전 명령 진행 중 · 무시");
                runOnUiThread(() -> btn.setEnabled(true));
                return;
            }
            // An automatic command in the same direction is already running, so this tap is
            // ignored. An automatic command in the opposite direction does not block it.
            if (com.cyvovik.bydautolock.service.AutoLockForegroundService.lockCmdInFlight
                    && com.cyvovik.bydautolock.service.AutoLockForegroundService.lockChainUnlock == isUnlock) {
                com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                        "수동 " + action + " · 이미 처리 중(자동) · 무시");
                runOnUiThread(() -> {
                    btn.setEnabled(true);
                    android.widget.Toast.makeText(this, "이미 자동으로 처리 중이에요. 잠시만요.",
                            android.widget.Toast.LENGTH_SHORT).show();
                });
                return;
            }
            manualInFlight = true;
            com.cyvovik.bydautolock.service.AutoLockForegroundService.lockChainUnlock = isUnlock;
            com.cyvovik.bydautolock.service.AutoLockForegroundService.setLockCmdInFlightExternal(this, true);
            com.cyvovik.bydautolock.service.AutoLockForegroundService.lockChainStartedMs = System.currentTimeMillis();
        }
        com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                "수동 화면 · " + action + " 버튼" + (retryCount > 0 ? " (재시도 " + retryCount + ")" : ""));

        BydVehicleService svc = com.cyvovik.bydautolock.bydapi.BydServiceHolder.getInstance();
        // Without a service instance the flags set above are released and the button re-enabled,
        // with no message.
        if (svc == null) {
            manualInFlight = false;
            com.cyvovik.bydautolock.service.AutoLockForegroundService.setLockCmdInFlightExternal(this, false);
            runOnUiThread(() -> btn.setEnabled(true));
            return;
        }

        BydApiCallback<Boolean> callback = new BydApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean response) {
                manualInFlight = false;
                com.cyvovik.bydautolock.service.AutoLockForegroundService.setLockCmdInFlightExternal(MainActivity.this, false);
                boolean isSuccess = Boolean.TRUE.equals(response);
                com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                        "수동 " + action + " · " + (isSuccess ? "성공" : "실패"));
                // On success the expected lock state is written into the service snapshot at once,
                // and the service is told about the manual result. A status check 30 seconds later
                // confirms it.
                if (isSuccess) {
                    com.cyvovik.bydautolock.service.AutoLockForegroundService.sLastKnownLock =
                            isUnlock ? VehicleStatus.LockState.UNLOCKED : VehicleStatus.LockState.LOCKED;
                    com.cyvovik.bydautolock.service.AutoLockForegroundService.sLastKnownStatusMs =
                            System.currentTimeMillis();
                    sendBroadcast(new Intent("com.cyvovik.bydautolock.action.REFRESH_NOTIF")
                            .setPackage(getPackageName()));
                    sendBroadcast(new Intent(
                            "com.cyvovik.bydautolock.action.MANUAL_LOCK_OBSERVED")
                            .setPackage(getPackageName())
                            .putExtra("manual_locked", !isUnlock));
                }
                runOnUiThread(() -> {
                    btn.setEnabled(true);
                    showActionNotification(isUnlock, response, null);
                    binding.tvLastApiCall.setText(isSuccess
                            ? getString(isUnlock ? R.string.toast_unlock_success : R.string.toast_lock_success)
                            : getString(isUnlock ? R.string.toast_unlock_failed : R.string.toast_lock_failed));
                    if (isSuccess) {
                        pullServiceStatus();
                        com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                                "명령 직후 상태 확인 30초 예약");
                        new android.os.Handler(android.os.Looper.getMainLooper())
                                .postDelayed(() -> fetchAndShowVehicleStatus(), 30000);
                    }
                });
            }

            @Override
            public void onError(String errorMessage, Exception exception) {
                boolean isBusy = errorMessage != null
                        && (errorMessage.contains("1033") || errorMessage.contains("네트워크가 사용 중"));
                // Error 6024 retries after 6 seconds and busy after 10, up to retry 3, so at most
                // 4 sends. Example: 6024 on all four sends takes 18 seconds before the final
                // failure. manualInFlight stays true across the retries.
                if (errorMessage != null && (errorMessage.contains("6024") || isBusy) && retryCount < 3) {
                    long delayMs = isBusy ? 10000 : 6000;
                    String reason = isBusy ? "BYD 서버 혼잡(1033)" : "BYD가 직전 명령 처리 중(6024)";
                    com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                            "수동 " + action + " · " + reason + " · " + (delayMs / 1000) + "초 후 자동 재시도(" + (retryCount + 1) + ")");
                    runOnUiThread(() -> binding.tvLastApiCall.setText(reason + " · 잠시 후 자동 재시도…"));
                    manualRetryHandler.postDelayed(() -> manualControl(isUnlock, targetVin, pin, retryCount + 1), delayMs);
                    return;
                }
                manualInFlight = false;
                com.cyvovik.bydautolock.service.AutoLockForegroundService.setLockCmdInFlightExternal(MainActivity.this, false);
                com.cyvovik.bydautolock.log.LogManager.log("AutoLockService", "수동 " + action + " · 실패 · " + errorMessage);
                runOnUiThread(() -> {
                    btn.setEnabled(true);
                    showActionNotification(isUnlock, false, errorMessage);
                    binding.tvLastApiCall.setText(getString(isUnlock ? R.string.status_unlock_error : R.string.status_lock_error, errorMessage));
                });
            }
        };
        String kind = isUnlock ? "UNLOCK" : "LOCK";
        com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                "OBS|MANUAL|SEND|kind=" + kind + "|mode=" + storageManager.resolveDoorCredentialMode() + "|src=inapp"
                        + (retryCount > 0 ? "|retry=" + retryCount : ""));
        if (isUnlock) {
            svc.unlock(targetVin, pin, callback);
        } else {
            svc.lock(targetVin, pin, callback);
        }
    }

    private void setupManualControls() {
        binding.btnManualUnlock.setOnClickListener(v -> {
            String targetVin = getTargetVin();
            String pin = storageManager.getPin();
            // A missing VIN, no door credential, or a PIN unfit for direct control stops the
            // unlock before sending. The log records the reason and a toast says the setup is
            // incomplete.
            if (targetVin == null || !storageManager.hasDoorCredential() || !manualRestEligible(pin, true)) {
                com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                        "OBS|MANUAL|ABORT|kind=UNLOCK|reason="
                                + (targetVin == null ? "missing-vin"
                                : (!storageManager.hasDoorCredential() ? "no-credential" : "no-rest-credential"))
                                + "|mode=" + storageManager.resolveDoorCredentialMode());
                Toast.makeText(this, getString(R.string.toast_config_incomplete), Toast.LENGTH_SHORT).show();
                return;
            }
            binding.btnManualUnlock.setEnabled(false);
            binding.tvLastApiCall.setText(getString(R.string.status_sending_unlock));
            manualControl(true, targetVin, pin, 0);
        });

        binding.btnManualLock.setOnClickListener(v -> {
            glowPulse(binding.btnManualLock);
            String targetVin = getTargetVin();
            String pin = storageManager.getPin();
            if (targetVin == null || !storageManager.hasDoorCredential() || !manualRestEligible(pin, true)) {
                com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                        "OBS|MANUAL|ABORT|kind=LOCK|reason="
                                + (targetVin == null ? "missing-vin"
                                : (!storageManager.hasDoorCredential() ? "no-credential" : "no-rest-credential"))
                                + "|mode=" + storageManager.resolveDoorCredentialMode());
                Toast.makeText(this, getString(R.string.toast_config_incomplete), Toast.LENGTH_SHORT).show();
                return;
            }
            binding.btnManualLock.setEnabled(false);
            binding.tvLastApiCall.setText(getString(R.string.status_sending_lock));
            manualControl(false, targetVin, pin, 0);
        });

        binding.btnAcToggle.setChecked(isAcRunning);
        binding.btnAcToggle.setFocusable(false);
        binding.btnAcToggle.setFocusableInTouchMode(false);
        // A real tap ends with ACTION_UP just before the switch toggles, so this opens a 1,200 ms
        // window in which acToggleListener treats the change as the user's. Returning false lets
        // the normal click go on.
        binding.btnAcToggle.setOnTouchListener((txView, ev) -> {
            if (ev.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
                acToggleTouchArmedUntilMs = android.os.SystemClock.uptimeMillis() + 1200;
            }
            return false;
        });

        acToggleListener = (btn, checked) -> {
            // The window is consumed on each change, so only one toggle follows one tap.
            boolean physical = android.os.SystemClock.uptimeMillis() <= acToggleTouchArmedUntilMs;
            acToggleTouchArmedUntilMs = 0;
            if (!physical) {
                com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                        "수동 화면 · 에어컨 토글 무시 · 터치 아님");
                setCheckedSilently(binding.btnAcToggle, acToggleListener, isAcRunning);
                return;
            }
            // The switch is put back to the current state at once. It flips later only when a
            // result confirms the new state.
            setCheckedSilently(binding.btnAcToggle, acToggleListener, isAcRunning);
            sendAcCommand(checked, 0);
        };
        binding.btnAcToggle.setOnCheckedChangeListener(acToggleListener);

        // The seek bar is the active temperature control, and the temperature spinner is disabled.
        binding.seekAcTemp.setEnabled(true);
        binding.seekAcTemp.setAlpha(1.0f);
        binding.seekAcTemp.setOnTouchListener(null);
        binding.spAcTemp.setEnabled(false);
    }

    private void setupControlButtons() {
        // The trunk toggle is sent to the service as an action. This screen keeps no trunk state
        // beyond the busy flag from cmdUiReceiver.
        binding.btnTrunkToggle.setOnClickListener(v -> {
            glowPulse(binding.btnTrunkToggle);
            ContextCompat.startForegroundService(this, new Intent(this, com.cyvovik.bydautolock.service.AutoLockForegroundService.class)
                    .setAction("com.cyvovik.bydautolock.action.TRUNK_TOGGLE")
                    .putExtra("com.cyvovik.bydautolock.extra.ACTION_SOURCE", "app_button"));
        });
        binding.btnMasterPause.setOnClickListener(v -> {
            glowPulse(binding.btnMasterPause);
            // Pausing is refused when nothing is paused and the service is disabled. Resuming from
            // a paused state is always allowed.
            if (!storageManager.isMasterPaused() && !storageManager.isServiceEnabled()) {
                Toast.makeText(this, "자동 기능이 꺼져 있어요 · 일시정지할 대상이 없어요", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent pause = new Intent(this, AutoLockForegroundService.class)
                    .setAction("com.cyvovik.bydautolock.action.WIDGET_PAUSE_TOGGLE")
                    .putExtra("com.cyvovik.bydautolock.extra.ACTION_SOURCE", "app_button");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(pause);
            } else {
                startService(pause);
            }
            // The button text is read from storage again 250 ms after the intent is sent. The
            // 3-second poll also refreshes it.
            binding.btnMasterPause.postDelayed(this::updatePauseButton, 250);
        });
        updatePauseButton();
    }

    private void updatePauseButton() {
        // Paused shows "resume" in red, and running shows "pause" in the muted colour.
        boolean paused = storageManager.isMasterPaused();
        binding.btnMasterPause.setText(paused ? "재개" : "일시정지");
        binding.btnMasterPause.setTextColor(paused
                ? Color.parseColor("#E5484D")
                : ContextCompat.getColor(this, R.color.byd_t2));
    }

    /**
     * Fades the background tint from accent to surface over 700 ms. The animator is returned so
     * the slide knob can cancel it on the next touch. A null view returns null.
     */
    private android.animation.ValueAnimator glowPulse(android.view.View v) {
        if (v == null) return null;
        int from = ContextCompat.getColor(this, R.color.byd_accent);
        int to = ContextCompat.getColor(this, R.color.byd_surface2);
        android.animation.ValueAnimator a = android.animation.ValueAnimator.ofObject(
                new android.animation.ArgbEvaluator(), from, to);
        a.setDuration(700);
        a.setInterpolator(new android.view.animation.DecelerateInterpolator());
        a.addUpdateListener(anim -> ViewCompat.setBackgroundTintList(v,
                ColorStateList.valueOf((int) anim.getAnimatedValue())));
        a.start();
        return a;
    }

    /**
     * Keeps the flag and the spinner together, so the spinner shows exactly while an AC command is
     * tracked.
     */
    private void setAcInFlight(boolean inFlight) {
        this.isAcInFlight = inFlight;
        setAcBusy(inFlight);
    }

    private void setAcBusy(boolean busy) {
        try {
            if (binding != null && binding.pbAcBusy != null) {
                binding.pbAcBusy.setVisibility(busy ? View.VISIBLE : View.GONE);
            }
        } catch (Throwable ignored) {
        }
    }
    
    private void sendAcCommand(boolean turnOn, int retryCount) {
        sendAcCommand(turnOn, retryCount, false);
    }

    /**
     * On retry 0 and not a smooth adjust, the command goes to the service under a 40-second
     * watchdog and returns. A smooth adjust, a retry, or a failed service start calls the vehicle
     * API directly.
     */
    private void sendAcCommand(boolean turnOn, int retryCount, boolean smoothTempAdjust) {
        // A fresh command while another is in flight is refused and the switch is put back.
        // Retries bypass this check because they continue the same command.
        if (retryCount == 0 && isAcInFlight) {
            com.cyvovik.bydautolock.log.LogManager.log("AutoLockService", "OBS|MANUAL|SKIP|kind=AC|reason=in-flight");
            Toast.makeText(this, "에어컨 명령이 진행 중이에요 · 잠시만요", Toast.LENGTH_SHORT).show();
            setCheckedSilently(binding.btnAcToggle, acToggleListener, isAcRunning);
            return;
        }
        String targetVin = getTargetVin();
        String pin = storageManager.getPin();
        if (targetVin == null || !storageManager.hasDoorCredential() || !manualRestEligible(pin, true)) {
            com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                    "OBS|MANUAL|ABORT|kind=AC|reason="
                            + (targetVin == null ? "missing-vin"
                            : (!storageManager.hasDoorCredential() ? "no-credential" : "no-rest-credential"))
                            + "|mode=" + storageManager.resolveDoorCredentialMode());
            setAcInFlight(false);
            binding.btnAcToggle.setEnabled(true);
            setCheckedSilently(binding.btnAcToggle, acToggleListener, isAcRunning);
            Toast.makeText(this, getString(R.string.toast_config_incomplete), Toast.LENGTH_SHORT).show();
            return;
        }

        if (retryCount == 0 && !smoothTempAdjust) {
            setAcInFlight(true);
            // The watchdog releases the switch only if this command is still the latest and still
            // in flight. A result from acUiReceiver or a newer command disarms it.
            final long gen = ++acInFlightGen;
            // Watchdog: release the toggle if no AC result arrives in time.
            binding.btnAcToggle.postDelayed(() -> {
                if (gen == acInFlightGen && isAcInFlight) {
                    setAcInFlight(false);
                    binding.btnAcToggle.setEnabled(true);
                    setCheckedSilently(binding.btnAcToggle, acToggleListener, isAcRunning);
                    renderAcStatusLine();
                    com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                            "OBS|MANUAL|AC_INFLIGHT_WATCHDOG|ms=40000");
                    Toast.makeText(this, "에어컨 결과를 확인하지 못했어요 · 다시 시도", Toast.LENGTH_SHORT).show();
                }
            }, 40000);
            binding.btnAcToggle.setEnabled(false);
            binding.tvAcStatus.setText(getString(turnOn ? R.string.status_sending_ac_start : R.string.status_sending_ac_stop));
            try {
                ContextCompat.startForegroundService(this, new Intent(this, com.cyvovik.bydautolock.service.AutoLockForegroundService.class)
                        .setAction(turnOn ? "com.cyvovik.bydautolock.action.WIDGET_AC_ON"
                                : "com.cyvovik.bydautolock.action.WIDGET_AC_OFF")
                        .putExtra("com.cyvovik.bydautolock.extra.ACTION_SOURCE", "app_button"));
                com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                        "OBS|MANUAL|SEND|kind=AC_" + (turnOn ? "ON" : "OFF") + "|mode=VNEXT|src=inapp");
                return;
            } catch (Throwable t) {
                // The service start failed, so the flag is cleared and the code falls through to
                // the direct call below, which sets it again.
                setAcInFlight(false);
                binding.btnAcToggle.setEnabled(true);
                com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                        "OBS|MANUAL|VNEXT_AC_FALLBACK|reason=" + t.getClass().getSimpleName());
            }
        }
        {
            BydVehicleService svc = com.cyvovik.bydautolock.bydapi.BydServiceHolder.getInstance();
            if (svc == null) {
                setAcInFlight(false);
                binding.btnAcToggle.setEnabled(true);
                setCheckedSilently(binding.btnAcToggle, acToggleListener, isAcRunning);
                renderAcStatusLine();
                return;
            }
            setAcInFlight(true);
            binding.btnAcToggle.setEnabled(false);
            com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                    "수동 화면 · 에어컨 " + (turnOn ? "켜기" : "끄기") + (retryCount > 0 ? (" 재시도 " + retryCount) : " 버튼"));
            binding.tvAcStatus.setText(getString(turnOn ? R.string.status_sending_ac_start : R.string.status_sending_ac_stop));

            // The temperature is read when the request is built, so the success message shows what
            // was sent even if the slider moves before the reply.
            final double capturedTemp = storageManager.getAcTargetTemp();
            BydApiCallback<Boolean> callback = new BydApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean response) {
                    boolean ok = Boolean.TRUE.equals(response);
                    com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                            "수동 에어컨 " + (turnOn ? "켜기" : "끄기") + " · " + (ok ? "성공" : "실패"));
                    runOnUiThread(() -> {
                        if (ok) {
                            setAcInFlight(false);
                            binding.btnAcToggle.setEnabled(true);
                            // A smooth adjust only confirms the new temperature. It leaves
                            // isAcRunning, the switch and the service broadcast as they were.
                            if (smoothTempAdjust) {
                                binding.tvAcStatus.setText(getString(R.string.ac_status_running,
                                        String.format(Locale.getDefault(), "%.1f", capturedTemp)));
                                vibrateLight();
                                Toast.makeText(MainActivity.this,
                                        String.format(Locale.getDefault(), "%.1f°C로 변경됨", capturedTemp),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            isAcRunning = turnOn;
                            vehicleAc = turnOn;
                            setCheckedSilently(binding.btnAcToggle, acToggleListener, turnOn);
                            binding.tvAcStatus.setText(turnOn
                                    ? getString(R.string.ac_status_running, String.format(Locale.getDefault(), "%.1f", capturedTemp))
                                    : getString(R.string.ac_status_stopped));
                            showAcNotification(turnOn, true, false);
                            // Tells the service that AC was switched by hand, along with the
                            // 900,000 ms session length.
                            sendBroadcast(new Intent("com.cyvovik.bydautolock.action.MANUAL_AC_OBSERVED")
                                    .setPackage(getPackageName())
                                    .putExtra("manual_ac_on", turnOn)
                                    .putExtra("manual_ac_session_ms", MANUAL_AC_SESSION_MS));
                        } else {
                            handleAcFailure(turnOn, retryCount, smoothTempAdjust);
                        }
                    });
                }

                @Override
                public void onError(String errorMessage, Exception exception) {
                    com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                            "수동 에어컨 · 실패 · " + errorMessage);
                    runOnUiThread(() -> handleAcFailure(turnOn, retryCount, smoothTempAdjust, errorMessage));
                }
            };
            if (turnOn) {
                int wind = storageManager.getAcWindLevel();
                // A wind level of 0 or below is sent as null.
                Integer windLevel = (wind > 0) ? wind : null;
                if (smoothTempAdjust) {
                    svc.adjustClimateTemp(targetVin, capturedTemp, MANUAL_AC_SESSION_MINUTES, storageManager.getAcCycleMode(), windLevel, pin, callback);
                } else {
                    svc.startClimate(targetVin, capturedTemp, MANUAL_AC_SESSION_MINUTES, storageManager.getAcCycleMode(), windLevel, pin, callback);
                }
            } else {
                svc.stopClimate(targetVin, pin, callback);
            }
        }
    }

    private void handleAcFailure(boolean turnOn, int retryCount) {
        handleAcFailure(turnOn, retryCount, false, null);
    }

    private void handleAcFailure(boolean turnOn, int retryCount, boolean smoothTempAdjust) {
        handleAcFailure(turnOn, retryCount, smoothTempAdjust, null);
    }

    /**
     * Non-retryable causes stop at once. The log code depends on whether the cause is a missing
     * control password. A failed smooth adjust is not retried. Other failures retry 30 seconds
     * apart, keeping the switch disabled between attempts.
     */
    private void handleAcFailure(boolean turnOn, int retryCount, boolean smoothTempAdjust, String error) {
        FailureAlertText.Cause cause = FailureAlertText.classify(error);
        boolean retryable = FailureAlertText.isRetryable(cause);
        if (!retryable) {
            com.cyvovik.bydautolock.log.LogManager.log("AutoLockService",
                    "OBS|AC|ABORT|code="
                            + (cause == FailureAlertText.Cause.MISSING_CONTROL_PASSWORD ? "5011" : "5005")
                            + "|reason=" + cause + "|on=" + turnOn + "|attempt=" + retryCount);
            setAcInFlight(false);
            binding.btnAcToggle.setEnabled(true);
            setCheckedSilently(binding.btnAcToggle, acToggleListener, isAcRunning);
            binding.tvAcStatus.setText(getString(turnOn ? R.string.status_ac_start_failed : R.string.status_ac_stop_failed));
            Toast.makeText(this, FailureAlertText.body(false, cause), Toast.LENGTH_LONG).show();
            return;
        }
        if (smoothTempAdjust) {
            setAcInFlight(false);
            binding.btnAcToggle.setEnabled(true);
            renderAcStatusLine();
            Toast.makeText(this, "온도 변경 실패", Toast.LENGTH_SHORT).show();
            return;
        }
        binding.tvAcStatus.setText(getString(turnOn ? R.string.status_ac_start_failed : R.string.status_ac_stop_failed));
        // With 30-second gaps there are at most 3 attempts: retry 0 gives 1 < 3 and retry 1 gives
        // 2 < 3, so both retry. Retry 2 gives 3 < 3, false, so the command is given up.
        boolean willRetry = retryCount + 1 < 3;
        showAcNotification(turnOn, false, willRetry);
        if (willRetry) {
            manualAcRetryHandler.postDelayed(() -> sendAcCommand(turnOn, retryCount + 1, smoothTempAdjust), 30000);
        } else {
            setAcInFlight(false);
            binding.btnAcToggle.setEnabled(true);
            setCheckedSilently(binding.btnAcToggle, acToggleListener, isAcRunning);
        }
    }

    /**
     * Posts the AC result under one fixed ID, so each notice replaces the previous one. The
     * channel is created on API 26 and later if absent. The notice hides after 8 seconds, and a
     * tap opens this screen. Errors are swallowed.
     */
    private void showAcNotification(boolean turnOn, boolean success, boolean willRetry) {
        final String stateStr = turnOn ? "켜짐" : "꺼짐";
        String title, body;
        if (success) {
            title = "에어컨 " + stateStr;
            body = (turnOn ? "차량 에어컨을 켰습니다." : "차량 에어컨을 껐습니다.");
        } else if (willRetry) {
            title = "에어컨 " + (turnOn ? "켜기 실패" : "끄기 실패");
            body = "제어에 실패했습니다. 30초 후 다시 시도하겠습니다.";
        } else {
            title = "에어컨 " + (turnOn ? "켜기 실패" : "끄기 실패");
            body = "제어에 실패했습니다. 잠시 후 다시 시도해 주세요.";
        }
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                String channelId = NotificationUxPolicy.criticalAlertChannelId();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channelId) == null) {
                    nm.createNotificationChannel(new NotificationChannel(channelId,
                            "BYD Proximity Alert", NotificationManager.IMPORTANCE_HIGH));
                }
                PendingIntent pi = PendingIntent.getActivity(
                        this, 26, new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE);
                Notification notification = new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_STATUS)
                        .setAutoCancel(true)
                        .setTimeoutAfter(8000)
                        .setContentIntent(pi)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .build();
                nm.notify(48551, notification);
            }
        } catch (Exception ignored) {}
    }

    private void setupSettingsShortcuts() {
        // Each menu entry has a row and a button that share one listener.
        View.OnClickListener authListener = v -> startActivity(new Intent(this, SettingAuthActivity.class));
        binding.btnSettingsAuth.setOnClickListener(authListener);
        binding.rowSettingsAuth.setOnClickListener(authListener);

        View.OnClickListener btListener = v -> startActivity(new Intent(this, SettingBluetoothActivity.class));
        binding.btnSettingsBluetooth.setOnClickListener(btListener);
        binding.rowSettingsBluetooth.setOnClickListener(btListener);

        View.OnClickListener logListener = v -> startActivity(new Intent(this, LogActivity.class));
        binding.btnViewLogs.setOnClickListener(logListener);
        binding.rowViewLogs.setOnClickListener(logListener);

        View.OnClickListener hvacProbeListener = v ->
                startActivity(new Intent(this, HvacProbeActivity.class));
        binding.btnHvacProbe.setOnClickListener(hvacProbeListener);
        binding.rowHvacProbe.setOnClickListener(hvacProbeListener);

        View.OnClickListener shareListener = v -> {
            // A second tap during an export gets a toast and nothing else. The export waits up to
            // 5 seconds for buffered logs to flush, writes the file on a worker thread, frees the
            // flag, and then shares the file only while the activity is alive.
            if (!logExportInProgress.compareAndSet(false, true)) {
                Toast.makeText(this, "로그 파일을 이미 준비하고 있습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, "로그 파일 준비 중…", Toast.LENGTH_SHORT).show();
            com.cyvovik.bydautolock.log.LogManager.log("LogExport", "OBS|LOG_EXPORT|REQUEST");
            new Thread(() -> {
                boolean flushed = com.cyvovik.bydautolock.log.LogManager.flushBlocking(5_000);
                try {
                    java.io.File file = com.cyvovik.bydautolock.log.LogExporter.exportAllAsTxt(this, "전체");
                    com.cyvovik.bydautolock.log.LogManager.log("LogExport", "OBS|LOG_EXPORT|READY|flushed="
                            + flushed + "|bytes=" + (file == null ? 0 : file.length()));
                    logExportInProgress.set(false);
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            com.cyvovik.bydautolock.log.LogExporter.sharePreparedFile(this, file);
                        }
                    });
                } catch (Exception e) {
                    com.cyvovik.bydautolock.log.LogManager.log("LogExport",
                            "OBS|LOG_EXPORT|FAIL|flushed=" + flushed + "|reason="
                                    + String.valueOf(e.getMessage()).replace('|', '/'));
                    logExportInProgress.set(false);
                    runOnUiThread(() -> Toast.makeText(this, "로그 내보내기 실패: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }, "log-export").start();
        };
        binding.rowShareLogs.setOnClickListener(shareListener);
        binding.btnShareLogs.setOnClickListener(shareListener);

        View.OnClickListener feedbackListener = v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://chat.example/o/feedback")));
            } catch (Exception e) {
                Toast.makeText(this, "링크를 열 수 없습니다.", Toast.LENGTH_SHORT).show();
            }
        };
        binding.rowFeedback.setOnClickListener(feedbackListener);
        binding.btnFeedback.setOnClickListener(feedbackListener);

        try {
            // The version label uses the part of the version name before the first "-" plus the
            // build code. For example, "x.y-suffix" with code N becomes "vx.y(N)". If the package
            // lookup fails, the build config name is used instead.
            String vn = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            int vc = BuildConfig.VERSION_CODE;
            if (vn != null) binding.tvVersion.setText("v" + vn.split("-")[0] + "(" + vc + ")");
        } catch (Exception e) {
            int vc = BuildConfig.VERSION_CODE;
            binding.tvVersion.setText("v" + BuildConfig.VERSION_NAME.split("-")[0] + "(" + vc + ")");
        }

        View.OnClickListener newsListener = v ->
                UpdateChecker.check(this, this::refreshNewsUi);
        binding.rowNews.setOnClickListener(newsListener);
        binding.btnNews.setOnClickListener(newsListener);
        binding.btnConnectBle.setOnClickListener(v ->
                startActivity(new Intent(this, SettingBluetoothActivity.class)));
        binding.btnUpdateView.setOnClickListener(v ->
                UpdateChecker.check(this, this::refreshNewsUi));
        binding.btnUpdateDismiss.setOnClickListener(v -> {
            UpdateChecker.dismissBanner(this);
            binding.layoutUpdateBanner.setVisibility(View.GONE);
        });
    }

    private void setupBatteryWarning() {
        // Asks for this package's exemption directly, then falls back to the optimization list,
        // then to a toast. showBanner replaces this listener when a banner is shown.
        binding.btnFixBattery.setOnClickListener(v -> {
            try {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (Exception e2) {
                    Toast.makeText(this, "배터리 설정 화면을 열지 못했어요 · 설정 > 배터리에서 직접 변경해주세요", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private boolean hasForegroundLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lock failures caused by an open door get a specific message, and other failures use the
     * shared failure text. A notice replaces the previous one for the same action, and a success
     * also removes both failure notices for that action.
     */
    private void showActionNotification(boolean isUnlock, boolean success, String error) {
        final String stateStr = isUnlock ? "잠금해제" : "잠금";
        String title = stateStr + (success ? " 성공!" : " 실패");
        String body;
        if (success) {
            body = isUnlock ? "차량 문이 열렸습니다." : "차량 문이 잠겼습니다.";
        } else {
            FailureAlertText.Cause cause = FailureAlertText.classify(error);
            if (!isUnlock && cause == FailureAlertText.Cause.DOOR_OPEN) {
                body = "문을 닫은 뒤 다시 잠가 주세요.";
            } else {
                body = FailureAlertText.body(isUnlock, cause);
            }
        }
        String channelId = NotificationUxPolicy.criticalAlertChannelId();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm.getNotificationChannel(channelId) == null) {
                nm.createNotificationChannel(new NotificationChannel(channelId,
                        "BYD Proximity Alert", NotificationManager.IMPORTANCE_HIGH));
            }
        }

        Notification n = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(success ? NotificationCompat.CATEGORY_STATUS : NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setTimeoutAfter(success ? NotificationUxPolicy.successTimeoutMs() : 0)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
        if (nm != null) {
            nm.notify(48545 + (isUnlock ? 1 : 2), n);
            if (success) {
                nm.cancel(48545 + NotificationUxPolicy.failureOffset(isUnlock));
                nm.cancel(48545 + NotificationUxPolicy.legacyFailureOffset(isUnlock));
            }
        }
    }

    /**
     * Collects only the permissions not yet granted, gated by API level: Bluetooth scan and
     * connect from API 31, notifications from 33, activity recognition from 29. They are requested
     * together in one dialog, and nothing is requested when all are granted.
     */
    private void ensureRuntimePermissions() {
        List<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.ACTIVITY_RECOGNITION);
        }

        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]),
                    PermissionResultPolicy.REQ_AUTO_BUNDLE);
        }
    }

    private void requestForegroundLocation() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                LOCATION_PERMISSION_REQUEST_CODE
        );
    }

    /**
     * Stopping and then starting the service makes the change of selected VIN take effect in a
     * fresh start. Nothing happens while the service is disabled.
     */
    private void restartServiceIfRunning() {
        if (storageManager.isServiceEnabled()) {
            Intent serviceIntent = new Intent(this, AutoLockForegroundService.class);
            stopService(serviceIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }

    /**
     * Bluetooth off with the service enabled shows the warning. Otherwise the description shows
     * the monitored device name (or a generic word), "active" while the service is not yet
     * running, or "inactive".
     */
    private void updateBluetoothWarningUI(boolean isBluetoothEnabled) {
        if (!isBluetoothEnabled && storageManager.isServiceEnabled()) {
            binding.tvServiceDesc.setText(getString(R.string.bt_disabled_warning));
            binding.tvServiceDesc.setTextColor(ContextCompat.getColor(this, R.color.byd_warn));
        } else {
            binding.tvServiceDesc.setTextColor(ContextCompat.getColor(this, R.color.byd_t2));
            if (storageManager.isServiceEnabled()) {
                AutoLockForegroundService.ServiceStateSnapshot currentState = AutoLockForegroundService.getCurrentState();
                if (currentState.isRunning) {
                    binding.tvServiceDesc.setText(getString(R.string.service_monitoring, currentState.targetDeviceName != null ? currentState.targetDeviceName : "차량"));
                } else {
                    binding.tvServiceDesc.setText(getString(R.string.service_active));
                }
            } else {
                binding.tvServiceDesc.setText(getString(R.string.service_inactive));
            }
        }
    }

    private void setupVehicleSwitcher() {
        String vinList = storageManager.getVins();
        if (vinList == null || vinList.isEmpty()) {
            binding.layoutVehicleCard.setVisibility(View.GONE);
            return;
        }
        // The comma-separated VIN list hides the card for zero or one VIN. The stored selection
        // picks the initial position, and position 0 is used when it is not found.
        String[] vins = vinList.split(",");
        if (vins.length <= 1) {
            binding.layoutVehicleCard.setVisibility(View.GONE);
            return;
        }
        binding.layoutVehicleCard.setVisibility(View.VISIBLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, vins);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spSelectedVin.setAdapter(adapter);
        String cur = storageManager.getSelectedVin();
        int sel = 0;
        for (int i = 0; i < vins.length; i++) {
            if (vins[i].equals(cur)) { sel = i; break; }
        }
        binding.spSelectedVin.setSelection(sel);
        // The spinner fires once on setup; that initial callback is ignored.
        final boolean[] firstFire = {false};
        binding.spSelectedVin.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                if (!firstFire[0]) {
                    firstFire[0] = true;
                    return;
                }
                String prev = storageManager.getSelectedVin();
                String next = vins[pos];
                // Choosing the VIN already selected does nothing. A different one is saved and
                // restarts a running service.
                if (next.equals(prev)) return;
                storageManager.setSelectedVin(next);
                Toast.makeText(MainActivity.this, "선택 차량을 바꿨어요 · " + next, Toast.LENGTH_SHORT).show();
                restartServiceIfRunning();
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) { }
        });
    }

    /**
     * For example, clampInt(-105, -100, -55) returns -100 and clampInt(-50, -100, -55) returns
     * -55.
     */
    private static int clampInt(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }
}
