/*
 * Turns start intents, broadcasts, sensor readings and scan results into events for two engines,
 * the StateMachineAdapter core and the VnextAutomationShadow, and carries out what they ask back
 * through the host and sink callbacks. Raw inputs are shaped here first: advertising or link RSSI
 * becomes a smoothed average and NEAR/FAR edges, steps get wall times, and audio links are matched
 * to the stored car device. Cloud replies are re-posted onto the main Handler before they touch
 * state. Each command kind ends in one result method that updates the static mirror, busy flags,
 * widgets, notices and snapshot listeners, and may stop the service.
 */
package com.cyvovik.bydautolock.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.bydapi.BydVehicleService;
import com.cyvovik.bydautolock.bydapi.CommandTransportRouter;
import com.cyvovik.bydautolock.bydapi.RestLadderSession;
import com.cyvovik.bydautolock.bydapi.TransportAuthority;
import com.cyvovik.bydautolock.core.vnext.VnextAutomationEngine;
import com.cyvovik.bydautolock.core.vnext.VnextAutomationReducer;
import com.cyvovik.bydautolock.core.vnext.VnextCommandAttempt;
import com.cyvovik.bydautolock.core.vnext.VnextControlIntent;
import com.cyvovik.bydautolock.decision.CarProfile;
import com.cyvovik.bydautolock.decision.NotificationStatusPolicy;
import com.cyvovik.bydautolock.decision.PrefetchDecision;
import com.cyvovik.bydautolock.decision.sm.AutoLockStateMachine;
import com.cyvovik.bydautolock.decision.sm.Command;
import com.cyvovik.bydautolock.decision.sm.Event;
import com.cyvovik.bydautolock.decision.sm.State;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.model.VehicleStatus;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydblekeycontrol.blecodec.BydBleCodec;
import com.cyvovik.bydautolock.storage.VehicleKeyResolver;
import com.cyvovik.bydautolock.ui.CredentialLockoutActivity;
import com.cyvovik.bydautolock.widget.AcToggleWidgetProvider;
import com.cyvovik.bydautolock.widget.LockWidgetProvider;
import com.cyvovik.bydautolock.widget.PauseWidgetProvider;
import com.cyvovik.bydautolock.widget.RowWidgetProvider;
import com.cyvovik.bydautolock.widget.TrunkToggleWidgetProvider;
import com.cyvovik.bydautolock.widget.UnlockWidgetProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The foreground service every user command goes through: home buttons, widgets, shortcuts, the
 * tile, the notification and the periodic status alarm. Door commands run through the sm core
 * (StateMachineAdapter, this service as its AdapterHost); manual climate through the vNext shadow.
 * Door and trunk commands go over the BLE key when one is stored (BleCommandRoute), else over REST.
 * Other components reach it only through its statics and start intents.
 */
public class AutoLockForegroundService extends Service {
    private static final String TAG = "AutoLockService";

    /**
     * Every action string starts with this package-qualified prefix. The package-private constants
     * let other classes in this package build start intents that onStartCommand recognises.
     */
    private static final String ACTION = "com.cyvovik.bydautolock.action.";
    static final String ACTION_WIDGET_UNLOCK = ACTION + "WIDGET_UNLOCK";
    static final String ACTION_WIDGET_LOCK = ACTION + "WIDGET_LOCK";
    static final String ACTION_WIDGET_AC_TOGGLE = ACTION + "WIDGET_AC_TOGGLE";
    static final String ACTION_WIDGET_AC_ON = ACTION + "WIDGET_AC_ON";
    static final String ACTION_WIDGET_AC_OFF = ACTION + "WIDGET_AC_OFF";
    static final String ACTION_TRUNK_TOGGLE = ACTION + "TRUNK_TOGGLE";
    static final String ACTION_TRUNK_OPEN = ACTION + "TRUNK_OPEN";
    static final String ACTION_TRUNK_CLOSE = ACTION + "TRUNK_CLOSE";
    static final String ACTION_WIDGET_PAUSE_TOGGLE = ACTION + "WIDGET_PAUSE_TOGGLE";
    /**
     * The alarm intent built in periodicStatusIntent carries this action. A start with it runs
     * periodicStatus, which may push the read back when the alarm arrived early.
     */
    static final String ACTION_PERIODIC_STATUS = ACTION + "PERIODIC_STATUS";
    static final String ACTION_LOGOUT = ACTION + "LOGOUT";
    /** The engine-off prompt's two buttons. */
    static final String ACTION_ENGINE_OFF = ACTION + "ENGINE_OFF";
    static final String ACTION_AC_OFF = ACTION + "AC_OFF";
    /**
     * These five actions are only received by appReceiver, which onCreate registers as not
     * exported. That keeps them internal to the app instead of making them service starts.
     */
    private static final String ACTION_REFRESH_NOTIF = ACTION + "REFRESH_NOTIF";
    private static final String ACTION_REFRESH_SETTINGS = ACTION + "REFRESH_SETTINGS";
    private static final String ACTION_LOCK_READ_OBSERVED = ACTION + "LOCK_READ_OBSERVED";
    private static final String ACTION_MANUAL_LOCK_OBSERVED = ACTION + "MANUAL_LOCK_OBSERVED";
    private static final String ACTION_MANUAL_AC_OBSERVED = ACTION + "MANUAL_AC_OBSERVED";
    /**
     * Outgoing broadcasts that setPackage limits to this app. CMD_UI carries the door chain flag
     * and the trunk busy flag; AC_UI carries the climate state and whether it is known.
     */
    private static final String ACTION_CMD_UI = ACTION + "CMD_UI";
    private static final String ACTION_AC_UI = ACTION + "AC_UI";
    /**
     * Records who started the command. serviceIntent sets it to "notification" on every
     * PendingIntent it builds, and manualClimate maps the value "home_widget" to the WIDGET origin
     * and anything else to USER.
     */
    private static final String EXTRA_SOURCE = "com.cyvovik.bydautolock.extra.ACTION_SOURCE";
    /** A lock or unlock sent again from a failure alert: the try (1-based) and the cause it failed with. */
    private static final String EXTRA_RETRY = "com.cyvovik.bydautolock.extra.RETRY";
    /**
     * Holds a FailureAlertText.Cause enum name. onStartCommand turns it back with valueOf to write
     * the retry progress text.
     */
    private static final String EXTRA_RETRY_CAUSE = "com.cyvovik.bydautolock.extra.RETRY_CAUSE";
    /** A failed lock or unlock is offered again at most this often ("(3/3)" in retryProgress). */
    private static final int MAX_DOOR_RETRIES = 3;

    /** The ongoing notification; result notices sit at NotificationUxPolicy offsets above it. */
    private static final int NOTIF_BASE_ID = 48545;
    /**
     * Ten minutes (600,000 ms) between periodic status reads. periodicStatus also measures its
     * deferral of an early alarm against this interval.
     */
    private static final long PERIODIC_STATUS_INTERVAL_MS = 600_000L;
    /**
     * Session length sent with every climate-on, and the default delay before the session readback
     * checks whether the car ended the climate: 15 × 60,000 = 900,000 ms.
     */
    private static final int MANUAL_AC_SESSION_MINUTES = 15;
    /** Spacing of the climate-session readbacks while the car still reports the climate on. */
    private static final long CLIMATE_READBACK_RETRY_MS = 60_000L;
    /**
     * Opening-latch axes that clearVehicleBoundPrefs resets to zero on sign-out. Only the trunk
     * latch is read back in this class, in trunk() and trunkResult.
     */
    private static final String[] LATCH_AXES = {"cabin", "trunk", "hood"};

    // ── Automation ──
    /** Scan mode of the advertising scan; its cycle is also the tolerance of the loss deadline. */
    private static final int SCAN_MODE = ScanSettings.SCAN_MODE_LOW_LATENCY;
    /** Weight of a new advertising sample in the smoothed RSSI. */
    private static final double RSSI_EMA_ALPHA = 0.3;
    /** Recheck floor of a signal loss while GATT samples drive proximity. */
    private static final long SIGNAL_LOST_RECHECK_FLOOR_MS = 5_000L;
    /** GATT RSSI poll period: GattRssiPoller's own example, four ticks per read timeout. */
    private static final long GATT_RSSI_POLL_MS = 500L;
    /** The tree gives no offset between link and advertising RSSI: the gate's identity. */
    private static final int GATT_RSSI_BIAS_DB = 0;
    /** Hold connects at most once per connect-and-handshake window. */
    private static final long HOLD_CONNECT_INTERVAL_MS = GattSessionManager.AUTH_TIMEOUT_MS;
    /** A status read started this recently is reused instead of a new one (PrefetchDecision). */
    private static final long AUTO_FETCH_REUSE_MS = 60_000L;
    /** Shake to lock: three jolts of 1 g beyond gravity within 1.5 s. */
    private static final double SHAKE_THRESHOLD_G = 1.0;
    private static final int SHAKE_PEAKS = 3;
    private static final long SHAKE_WINDOW_MS = 1_500L;
    private static final long SHAKE_REFRACTORY_MS = 150L;
    /** How long after the audio-off edge the barometer looks for a departure. */
    private static final long BARO_WATCH_MS = 120_000L;
    /** The first climate check after the audio-off edge. */
    private static final long AUDIO_OFF_VERIFY_DELAY_MS = AudioBtOffVerifyPolicy.BUSY_DEFER_MS;
    /** A master pause this old is reminded once. */
    private static final long PAUSE_REMINDER_MS = 60 * 60_000L;
    /**
     * Offset of the pause reminder from NOTIF_BASE_ID. togglePause uses the same offset to cancel
     * exactly that notice when the pause changes.
     */
    private static final int PAUSE_REMINDER_OFFSET = 15;

    // ── Vehicle mirror and command chain, shared with the UI and LogoutFlow ──
    public static volatile VehicleStatus.LockState sLastKnownLock = VehicleStatus.LockState.UNKNOWN;
    /**
     * Wall time of the lock fact held in sLastKnownLock. A status read, a door result or
     * persistLockBelief sets both together. statusLine hands the time to NotificationStatusPolicy,
     * which judges whether the badge is stale.
     */
    public static volatile long sLastKnownStatusMs = 0L;
    /**
     * Only a positive battery reading replaces this value (applyStatus), and statusLine prints it
     * only when above zero. Zero therefore means no reading yet.
     */
    public static volatile int sLastKnownBattery = 0;
    public static volatile boolean sLastKnownClimate = false;
    /**
     * Chooses the notification's source icon. A BLE door result sets it true and a REST door
     * result sets it false. Any trunk reply on the BLE path sets it true, and a REST trunk reply
     * leaves it unchanged.
     */
    public static volatile boolean sRecentControlViaBle = false;
    /**
     * Wall time of the last status read that knew the door state. automaticLockFailureNotice
     * passes its age to LockDoorOpenPolicy to decide whether a refused automatic lock was the
     * door-open stop.
     */
    public static volatile long sLastDoorFactMs = 0L;
    /**
     * The door-chain flag. sendDoor and setLockCmdInFlightExternal set it, and doorResult clears
     * it. lockChainUnlock and lockChainStartedMs give the direction and start time of the chain it
     * marks.
     */
    public static volatile boolean lockCmdInFlight = false;
    public static volatile boolean lockChainUnlock = false;
    public static volatile long lockChainStartedMs = 0L;

    /**
     * A copy-on-write list, so publishState can iterate over a stable snapshot while other threads
     * register or unregister listeners.
     */
    private static final CopyOnWriteArrayList<StateListener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Starts as a not-running snapshot, so getCurrentState has a value before any service instance
     * exists. publishState replaces the whole object and never changes its fields.
     */
    private static volatile ServiceStateSnapshot sCurrent =
            new ServiceStateSnapshot(false, null, null, null, null, null, 0L);

    /** What the home screen shows of the service. Null fields are not known. */
    public static final class ServiceStateSnapshot {
        public final boolean isRunning;
        public final String targetDeviceName;
        /**
         * The raw and smoothed RSSI are filled only while the signal is held. Near the car they
         * also need a fresh sample (see publishState); otherwise they are null.
         */
        public final Integer rawRssi;
        public final Double smoothedRssi;
        /**
         * "NEAR" or "FAR" once the classifier has been initialised, and null before that.
         */
        public final String proximityState;
        public final String lastApiCallResult;
        public final long lastApiCallTime;

        public ServiceStateSnapshot(boolean isRunning, String targetDeviceName, Integer rawRssi,
                                    Double smoothedRssi, String proximityState,
                                    String lastApiCallResult, long lastApiCallTime) {
            this.isRunning = isRunning;
            this.targetDeviceName = targetDeviceName;
            this.rawRssi = rawRssi;
            this.smoothedRssi = smoothedRssi;
            this.proximityState = proximityState;
            this.lastApiCallResult = lastApiCallResult;
            this.lastApiCallTime = lastApiCallTime;
        }
    }

    /** Called on any thread. */
    public interface StateListener {
        void onStateUpdated(ServiceStateSnapshot s);
    }

    /** Never null; isRunning is false while no service runs. */
    public static ServiceStateSnapshot getCurrentState() {
        return sCurrent;
    }

    public static void registerListener(StateListener l) {
        // addIfAbsent keeps one registration per listener instance, so registering twice still
        // gives one callback per snapshot. A null listener is ignored.
        if (l != null) LISTENERS.addIfAbsent(l);
    }

    public static void unregisterListener(StateListener l) {
        LISTENERS.remove(l);
    }

    /**
     * For MainActivity's own REST path: publishes its lock/unlock chain as busy, in the direction
     * it set in lockChainUnlock.
     */
    public static void setLockCmdInFlightExternal(Context ctx, boolean inFlight) {
        // Static and independent of any service instance, so MainActivity can mark its chain busy
        // even while the service is not running. The stored busy flags are what the widgets and
        // notification buttons read.
        lockCmdInFlight = inFlight;
        StorageManager storage = new StorageManager(ctx);
        if (inFlight) {
            // Only the chain's own direction is marked busy when it starts. On release both
            // directions are cleared, because the call carries no direction.
            storage.setUiBusy(lockChainUnlock ? "UNLOCK" : "LOCK", true);
        } else {
            storage.setUiBusy("LOCK", false);
            storage.setUiBusy("UNLOCK", false);
        }
        // Open screens learn through the CMD_UI broadcast and the door widgets through their
        // refresh. The ongoing notification is not rebuilt here.
        sendCmdUi(ctx, storage);
        refreshDoorWidgets(ctx);
    }

    /** Forgets what belongs to the car that was signed in. Never throws. */
    public static void clearVehicleBoundPrefs(Context ctx) {
        // Any throw from storage or the widget refresh is swallowed, so a sign-out caller carries
        // on with its own steps.
        try {
            StorageManager storage = new StorageManager(ctx);
            storage.clearUiMirror();
            // Zero marks a latch as unset. trunk() reads the trunk latch when deciding whether an
            // explicit open can be skipped.
            for (String axis : LATCH_AXES) storage.setOpeningLatchMs(axis, 0L);
            refreshAllWidgets(ctx);
        } catch (Throwable ignored) {
        }
    }

    /** True when a climate-off was refused because the climate was already off. */
    public static boolean climateOffAlreadyOff(String reason) {
        // A null reason, as onMain passes for a FALSE or null result, is not treated as already
        // off.
        if (reason == null) return false;
        String lower = reason.toLowerCase(Locale.ROOT);
        // The English phrase is matched after lowercasing. The Korean phrase is matched as
        // written, since Hangul has no letter case.
        return lower.contains("already off") || reason.contains("이미 꺼져");
    }

    /**
     * The cloud-reply callbacks, the timers and the scan watchdog are all posted to this
     * main-looper Handler. The fields they touch are therefore changed on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private StorageManager storage;
    /**
     * Created once in onCreate. The host object below receives every command it issues.
     */
    private StateMachineAdapter core;
    /**
     * Replaced by buildShadow when the stored VIN or MAC no longer matches its binding. Only the
     * newest instance is referenced.
     */
    private VnextAutomationShadow shadow;
    /** Door and trunk commands go the BLE way first when a key is stored. */
    private BleCommandRoute ble;
    /**
     * False when buildShadow had to fall back to the preview-only shadow. manualClimate then sends
     * climate commands directly, without any vNext attempt.
     */
    private boolean shadowActive;
    private boolean running;
    /**
     * Text and time of the last command result, copied into every snapshot. logout clears both.
     */
    private String lastApiCallResult;
    private long lastApiCallTime;
    /**
     * Wall time of the last periodic read that was actually sent. periodicStatus uses it to push
     * back an alarm that arrives early.
     */
    private long lastPeriodicStatusMs;
    /** Set by the vNext sink while submitManual runs. */
    private VnextCommandAttempt reservedClimate;
    /** Who asked for the door command in flight (one at a time). */
    private Command.DoorOrigin doorOrigin = Command.DoorOrigin.USER;
    /** The try of the door command sent again from a failure alert; 0 for any other. */
    private int doorRetry;
    /** The identity whose control password the daily probe classified, and whether this instance probed. */
    private String probeClassifiedIdentity;
    /**
     * Set when the probe's status read starts and never cleared in this class. It goes to
     * ControlPasswordGuard.shouldProbe along with the identity already classified.
     */
    private boolean probeStarted;

    // ── Automation state (main thread) ──
    private final RssiProximityClassifier classifier = new RssiProximityClassifier();
    private final RssiWeakeningTrend trend = new RssiWeakeningTrend();
    /**
     * Chooses whether advertising or GATT samples drive proximity, and counts source changes as
     * epochs. Loss deadlines and GATT reads are compared against the current epoch.
     */
    private final ProximitySourceAuthority authority = new ProximitySourceAuthority();
    /**
     * Reads the link RSSI every GATT_RSSI_POLL_MS (500 ms) through the main Handler. It starts in
     * linkReady and stops in linkGone or stopAutomation.
     */
    private final GattRssiPoller poller = new GattRssiPoller(new HandlerRssiPollScheduler(main), GATT_RSSI_POLL_MS);
    /** Trips on implausible link RSSI jumps; once tripped it stays so for later sessions. */
    private GattRssiTrip gattTrip = new GattRssiTrip(false);
    private final VnextNearGracePromotionPolicy promotion = new VnextNearGracePromotionPolicy();
    private final ApproachBridge bridge = new ApproachBridge();
    private final PreemptiveUnlockPolicy preempt = new PreemptiveUnlockPolicy();
    /**
     * Records successful scan starts, so startScan can wait for a free slot instead of starting
     * into the platform limit.
     */
    private final ScanStartBudget scanBudget = new ScanStartBudget();
    private final StepFlushPolicy stepFlush = new StepFlushPolicy();
    private final BarometerTracker baro = new BarometerTracker();
    private final ShakeDetector shake =
            new ShakeDetector(SHAKE_THRESHOLD_G, SHAKE_PEAKS, SHAKE_WINDOW_MS, SHAKE_REFRACTORY_MS);
    /**
     * Limits how often refusalNotice may post the departure-refused notice for the same reason.
     */
    private final FastDenyThrottle denyThrottle = new FastDenyThrottle();
    /**
     * State of the climate check that follows an audio-off edge. Commands preempt it through
     * onCommandStart and onTerminal, and owner numbers settle races between its fetches.
     */
    private final AudioBtOffVerifyPreemption audioOffVerify = new AudioBtOffVerifyPreemption();
    /** Wall times of the recent steps, newest last. */
    private final ArrayDeque<Long> stepTimes = new ArrayDeque<>();
    private SensorManager sensors;
    /**
     * Whether each sensor is registered. listen() returns the new state, and every change to these
     * flags goes through it.
     */
    private boolean stepListening;
    private boolean shakeListening;
    private boolean baroListening;
    /**
     * The live scan's callback, or null when no scan runs. onScanResult compares itself with this
     * field, so results from a stopped scan are dropped.
     */
    private ScanCallback scanCallback;
    private String scanMac;
    /**
     * Elapsed time of the last scan start. scanWatch uses it to tell whether a whole cycle passed
     * with no advertisement since the start.
     */
    private long scanStartedElapsed;
    /**
     * Elapsed time of the last recovery rescan. AdvRecoveryPolicy uses it with the platform window
     * to space rescans.
     */
    private long lastAdvRecoveryElapsed;
    /** Smoothed and raw RSSI of the last advertising sample; null before the first. */
    private Double ema;
    private Integer lastRaw;
    /**
     * Elapsed start of the current weakening run as returned by RssiWeakeningTrend. Zero means the
     * signal is not weakening.
     */
    private long weakStartElapsed;
    private boolean strengthening;
    /**
     * Edge memory so that WEAKENING_HELD goes to prefetch once per held run, not with every
     * sample.
     */
    private boolean weakHeldSeen;
    /**
     * Time of the last advertisement from the car, recorded even while GATT is the source. The BLE
     * route and the hold decisions read it to judge freshness.
     */
    private long lastAdvElapsed;
    private long lastAdvWall;
    private long lastStrengtheningWall;
    /** No sample since the start or since the grace delay ran out. */
    private boolean signalLost = true;
    /**
     * Wall time of the last loss. recoveryLock derives from it how long the car has been out of
     * range.
     */
    private long lossAtWall;
    /**
     * Deadline, grace length and source epoch of the pending loss check. armSignalLoss and
     * shortenSignalLoss set them, and lossCheck hands them to the authority.
     */
    private long lossDeadlineElapsed;
    private long lossGraceMs;
    private long lossEpoch;
    /**
     * Steps counted since the last FAR edge. onSignalLost treats LOCK_STEP_COUNT or more as a
     * departure on foot, and fireApproachBridge reports them as approach steps.
     */
    private int stepsSinceFar;
    private long lastStepWall;
    /**
     * Elapsed time of the newest step, moved back by the sensor's delivery delay so that batched
     * steps keep their real time.
     */
    private long lastStepElapsed;
    /**
     * When the step detector was registered. Together with lastStepEventWall, stepHealth uses it
     * to tell a sensor that went quiet after it had worked.
     */
    private long stepRegisteredWall;
    private long lastStepEventWall;
    private long lastStepReregisterWall;
    /**
     * Whether the configured car audio device is connected, as seen through the ACL broadcasts.
     * onAudioBt acts only when this value changes.
     */
    private boolean audioBtConnected;
    /**
     * Elapsed time of the last audio-off edge. The barometer's departure watch is measured from
     * it.
     */
    private long audioOffElapsed;
    private long lastAudioConnectWall;
    private long lastMotionWall;
    /**
     * Wall time of the last climate-on the core issued. RssiModeSelector takes it into account
     * when picking the classifier mode.
     */
    private long lastClimateStartWall;
    /**
     * A prefetch read is running, and the time the last one began. prefetch reuses a read that is
     * running or younger than AUTO_FETCH_REUSE_MS.
     */
    private boolean autoFetchInFlight;
    private long lastAutoFetchWall;
    private long serviceStartWall;
    private long lastUnlockWall;
    /**
     * The unlock-missed notice is posted at most once per near episode. This flag is reset on each
     * NEAR edge.
     */
    private boolean unlockMissNotified;
    /**
     * Handed to LatchClearLockPolicy and set when a recovery lock goes out. It is reset on each
     * NEAR edge, so there is at most one recovery lock per episode.
     */
    private boolean recoveryLockSent;
    /**
     * Busy deferrals and failed reads of the audio-off check. Both counters are reset on each
     * audio-off edge.
     */
    private int verifyDeferrals;
    private int verifyRetries;
    /**
     * Increments for each audio-off fetch. A reply commits only if audioOffVerify still holds its
     * owner number.
     */
    private long verifyOwner;
    /**
     * Engine-off prompt state. "Armed" waits for the lock and "visible" means posted.
     * promptGeneration invalidates queued posts, and the other two fields record which arm and
     * which lock command a post belongs to.
     */
    private boolean promptArmed;
    private boolean promptVisible;
    private long promptGeneration;
    private long promptArmedGeneration;
    private long promptLockGeneration;
    /**
     * Elapsed time of the core's own climate-on. SelfAcPromptPolicy uses it to suppress a reminder
     * about that climate or let its prompt time out.
     */
    private long selfAcMarkElapsed;
    /**
     * How many times the departure lock has been put off while it is pending, and whether the
     * waiting notice is shown.
     */
    private int delayExtensions;
    private boolean delayNoticePending;
    /**
     * Wall time the master pause began, and zero while resumed. The reminder's hour is measured
     * from it.
     */
    private long pausedAtWall;
    private boolean pauseReminderShown;
    /**
     * Stays -1 until the first status read. applyStatus compares the previous and new gear to spot
     * the transition that flushes steps.
     */
    private int lastPowerGear = -1;
    /**
     * Which readback try of the climate session is running. It is reset whenever a new readback is
     * scheduled.
     */
    private int climateReadbackAttempt;
    /** Source ("ADV" or "GATT") and time of the last sample in the proximity pipeline. */
    private String lastSrc = "";
    /**
     * Times of the last sample either source fed. The loss deadline is rebuilt from the elapsed
     * one, and the RSSI display's freshness comes from the wall one.
     */
    private long lastSampleElapsed;
    private long lastSampleWall;
    /**
     * Wall time of the last hold connect, so that connects are spaced by HOLD_CONNECT_INTERVAL_MS.
     */
    private long holdAttemptWall;
    /**
     * Wall time the averaged link RSSI first fell to or below the lock threshold in the current
     * hold. Zero while the average is above it.
     */
    private long holdDepartSinceWall;
    /** The car's last trunk reading, and the last close seen (a closed reading or a close command). */
    private long trunkReadWall;
    private long trunkClosedWall;

    @Override
    public void onCreate() {
        super.onCreate();
        storage = new StorageManager(this);
        // Nothing survives a new service instance, except a chain MainActivity runs itself.
        storage.setUiBusy("AC", false);
        storage.setUiBusy("TRUNK", false);
        if (!lockCmdInFlight) {
            storage.setUiBusy("LOCK", false);
            storage.setUiBusy("UNLOCK", false);
        }
        // On API 26+ a channel must exist before startForeground posts the ongoing notification on
        // it.
        ensureForegroundChannel();
        ControlResultFeedback.ensureChannels(this);
        startForeground(NOTIF_BASE_ID, buildNotification());
        // The core exists and has its thresholds before the first sample can reach it. The
        // settings event is its first dispatch.
        core = new StateMachineAdapter(host);
        core.start();
        core.dispatch(settingsEvent());
        // The shadow must exist before BleCommandRoute is built, because the route's door-bit
        // callback calls straight into it.
        buildShadow();
        // The Proximity view lets the route read the scan and advertising state for its hold
        // decisions. It reports link readiness and loss back to linkReady and linkGone.
        ble = new BleCommandRoute(this, storage, main, (bits, now) -> shadow.onBleSubscriptionDoorBits(bits, now),
                new BleCommandRoute.Proximity() {
                    @Override public boolean advScanRunning() { return scanCallback != null; }
                    @Override public long advSeenWall() { return lastAdvWall; }
                    // Gear 1 is park (PreemptMemoryStore.restVerdict).
                    @Override public boolean parked() { return lastPowerGear == 1; }
                    @Override public void onLinkReady() { linkReady(); }
                    @Override public void onLinkGone(String reason) { linkGone(reason); }
                });
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH_NOTIF);
        filter.addAction(ACTION_REFRESH_SETTINGS);
        filter.addAction(ACTION_LOCK_READ_OBSERVED);
        filter.addAction(ACTION_MANUAL_LOCK_OBSERVED);
        filter.addAction(ACTION_MANUAL_AC_OBSERVED);
        // Not exported, so only broadcasts from inside this app reach these actions.
        ContextCompat.registerReceiver(this, appReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter bt = new IntentFilter();
        bt.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bt.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bt.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // ACL connect and disconnect mark the car's audio link. An adapter state change reruns the
        // settings pass, which starts or stops the scan.
        ContextCompat.registerReceiver(this, btReceiver, bt, ContextCompat.RECEIVER_NOT_EXPORTED);
        sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Baseline for UnlockMissNoticePolicy, which considers how long the service has been
        // running.
        serviceStartWall = System.currentTimeMillis();
        // A pause already stored is counted from this start, so the reminder's hour runs from now
        // and not from the original pause.
        if (storage.isMasterPaused()) pausedAtWall = serviceStartWall;
        // Set before the calls below, because applyAutomationSettings and updateNotification do
        // nothing while running is false.
        running = true;
        // Only while monitoring is enabled. A start that only runs a command gets no periodic
        // reads.
        if (storage.isServiceEnabled()) armPeriodicAlarm(PERIODIC_STATUS_INTERVAL_MS);
        applyAutomationSettings();
        // Starts the step-sensor watchdog, which reposts itself every MIN_GAP_MS until
        // stopAutomation removes it.
        main.postDelayed(stepHealth, StepSensorHealthPolicy.MIN_GAP_MS);
        schedulePauseReminder();
        probeControlPassword();
        LogManager.log(TAG, "OBS|SVC|CREATE|enabled=" + storage.isServiceEnabled()
                + "|paused=" + storage.isMasterPaused());
        publishState();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start was requested as a foreground start, so it must reach startForeground.
        startForeground(NOTIF_BASE_ID, buildNotification());
        String action = intent != null ? intent.getAction() : null;
        String source = intent != null ? intent.getStringExtra(EXTRA_SOURCE) : null;
        LogManager.log(TAG, "OBS|SVC|START|action=" + action + "|src=" + source);
        // A sticky restart delivers a null intent and so a null action. Like a plain start, it
        // just reloads settings.
        if (action == null) {
            reloadSettings();
        } else if (ACTION_WIDGET_UNLOCK.equals(action) || ACTION_WIDGET_LOCK.equals(action)) {
            boolean unlock = ACTION_WIDGET_UNLOCK.equals(action);
            // Zero for any start that is not a retry. doorResult reads this field and resets it.
            doorRetry = intent.getIntExtra(EXTRA_RETRY, 0);
            if (doorRetry > 0) {
                // The retry progress notice has one id, so each try replaces it. doorResult
                // cancels it on success or after the last try.
                notice(AudioBtMatcher.retryProgressNotificationId(NOTIF_BASE_ID),
                        NotificationUxPolicy.controlProgressChannelId(), unlock ? "문 열기 다시 시도" : "잠금 다시 시도",
                        FailureAlertText.retryProgress(FailureAlertText.Cause.valueOf(
                                intent.getStringExtra(EXTRA_RETRY_CAUSE)), doorRetry),
                        NotificationUxPolicy.Delivery.TRANSIENT_STATUS);
            }
            // Widget, notification, shortcut and retry starts all enter the core as taps. The
            // core's in-flight and generation rules therefore apply to every manual door command.
            core.dispatch(new Event.NotificationActionTapped(
                    unlock ? Event.TapAction.UNLOCK : Event.TapAction.LOCK));
        } else if (ACTION_WIDGET_AC_ON.equals(action) || ACTION_WIDGET_AC_OFF.equals(action)) {
            manualClimate(ACTION_WIDGET_AC_ON.equals(action), source);
        } else if (ACTION_WIDGET_AC_TOGGLE.equals(action)) {
            toggleClimate(source);
        } else if (ACTION_TRUNK_TOGGLE.equals(action) || ACTION_TRUNK_OPEN.equals(action)
                || ACTION_TRUNK_CLOSE.equals(action)) {
            trunk(action);
        } else if (ACTION_WIDGET_PAUSE_TOGGLE.equals(action)) {
            togglePause();
        } else if (ACTION_PERIODIC_STATUS.equals(action)) {
            periodicStatus();
        } else if (ACTION_LOGOUT.equals(action)) {
            logout();
        } else if (ACTION_ENGINE_OFF.equals(action) || ACTION_AC_OFF.equals(action)) {
            // The prompt's two buttons go to the core as taps. The core decides which off command,
            // if any, follows.
            core.dispatch(new Event.NotificationActionTapped(
                    ACTION_ENGINE_OFF.equals(action) ? Event.TapAction.ENGINE_OFF : Event.TapAction.AC_OFF));
        } else {
            // Any action not listed above also reloads settings.
            reloadSettings();
        }
        // START_STICKY: after a kill the system restarts the service with a null intent, which the
        // first branch handles as a reload.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so callbacks still queued (linkReady, fireApproachBridge, recoveryLock,
        // updateNotification) see the service as stopped.
        running = false;
        // Unregistering a receiver that is not registered throws. The catch lets the rest of the
        // teardown run.
        try {
            unregisterReceiver(appReceiver);
            unregisterReceiver(btReceiver);
        } catch (Throwable ignored) {
        }
        stopAutomation();
        core.stop();
        ble.stop();
        LogManager.log(TAG, "OBS|SVC|DESTROY");
        publishState();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ── Settings ─────────────────────────────────────────────────────────────

    private Event.Settings settingsEvent() {
        boolean paused = storage.isMasterPaused();
        // The car model supplies the walk-away dwell and unlock settle times. The other values
        // pass through from storage as they are.
        CarProfile profile = CarProfile.forModel(storage.getCarModel());
        // Pause turns both automatic door actions off, as VnextAutomationShadow does.
        return new Event.Settings(storage.getUnlockRssi(), storage.getLockRssi(),
                storage.isAutoAcOffOnLock(), profile.walkAwayLockDwellMs, profile.unlockSettleMs,
                storage.isAutoAcOnUnlock(), storage.isAudioBtConfigured(),
                !paused && storage.isAutoUnlockOnApproach(), !paused && storage.isAutoLockOnDeparture());
    }

    /** A plain start: thresholds and switches go to both engines; a new VIN or MAC rebinds. */
    private void reloadSettings() {
        core.dispatch(settingsEvent());
        // A missing shadow, or one bound to another VIN or MAC, is rebuilt. Otherwise the existing
        // one only rereads its configuration.
        if (shadow == null || !shadow.bindingMatchesCurrent()) {
            buildShadow();
        } else {
            shadow.refreshConfiguration();
        }
        applyAutomationSettings();
        // A reload may bring a new sign-in or VIN, so the probe is offered again.
        probeControlPassword();
        updateNotification();
        publishState();
    }

    /** Active on the durable journal; preview-only if that journal is unusable. */
    private void buildShadow() {
        // The sink-connected constructor needs the durable journal. If it throws, the two-argument
        // shadow is used and shadowActive makes manual climate bypass it.
        try {
            shadow = new VnextAutomationShadow(this, storage, sink);
            shadowActive = true;
        } catch (RuntimeException e) {
            LogManager.log(TAG, "OBS|VNEXT|PREVIEW_ONLY|why=" + e.getMessage());
            shadow = new VnextAutomationShadow(this, storage);
            shadowActive = false;
        }
        // Every new instance is configured and given the latch listener. The listener reposts to
        // the main Handler, so recoveryLock runs on the main thread whichever thread calls it.
        shadow.refreshConfiguration();
        // A door seen open held the automatic lock; all closed again may call for the recovery lock.
        shadow.setLatchListener((status, nowMs) -> main.post(() -> recoveryLock(status, nowMs)));
    }

    private void togglePause() {
        // The stored flag flips first, because settingsEvent, refreshConfiguration,
        // applyAutomationSettings and statusLine all read it.
        boolean paused = !storage.isMasterPaused();
        storage.setMasterPaused(paused);
        LogManager.log(TAG, "OBS|PAUSE|to=" + (paused ? "PAUSED" : "RESUMED"));
        core.dispatch(settingsEvent());
        shadow.refreshConfiguration();
        // Zero while resumed. The reminder is re-armed from scratch either way, and a reminder
        // already shown is withdrawn.
        pausedAtWall = paused ? System.currentTimeMillis() : 0L;
        pauseReminderShown = false;
        cancelNotice(NOTIF_BASE_ID + PAUSE_REMINDER_OFFSET);
        schedulePauseReminder();
        // The master pause also turns off shake-to-lock listening, through this settings pass.
        applyAutomationSettings();
        PauseWidgetProvider.refresh(this);
        updateNotification();
        publishState();
    }

    // ── Door commands (sm core) ──────────────────────────────────────────────

    private final StateMachineAdapter.AdapterHost host = new StateMachineAdapter.AdapterHost() {
        @Override
        public void onTransition(Event event, State before, State after, List<Command> commands, long nowMs) {
            observeTransition(event, before, after, commands, nowMs);
            // Transitions that issued no commands do not republish the snapshot here.
            if (commands != null && !commands.isEmpty()) publishState();
        }

        @Override
        public void doLock(Command.Lock lock) {
            sendDoor(false, lock.generation, lock.origin);
        }

        @Override
        public void doUnlock(Command.Unlock unlock) {
            sendDoor(true, unlock.generation, unlock.origin);
        }

        @Override
        public void cancelDoorCommand(Command.CancelDoorCommand cancel) {
            // A REST command cannot be called back once sent; its late result is absorbed by
            // the core through the generation.
            LogManager.log(TAG, "OBS|DOOR|CANCEL|gen=" + cancel.generation + "|src=" + cancel.origin);
        }

        @Override
        public void doClimateOn() {
            // The core turns the climate on by itself only after an approach unlock.
            selfAcMarkElapsed = SystemClock.elapsedRealtime();
            lastClimateStartWall = System.currentTimeMillis();
            audioOffVerify.onCommandStart(lastClimateStartWall);
            setBusy("AC", true);
            // Automatic climate bypasses the shadow. With a null attempt, climateSucceeded goes
            // straight to climateDone without a readback.
            sendClimate(true, null);
        }

        @Override
        public void doClimateOff() {
            audioOffVerify.onCommandStart(System.currentTimeMillis());
            setBusy("AC", true);
            sendClimate(false, null);
        }

        @Override
        public void doNotify(Command.NotifyKind kind) {
            LogManager.log(TAG, "OBS|NOTIFY|kind=" + kind);
            notifyKind(kind);
        }

        @Override
        public void persistLockBelief(boolean locked, long ms) {
            sLastKnownLock = locked ? VehicleStatus.LockState.LOCKED : VehicleStatus.LockState.UNLOCKED;
            sLastKnownStatusMs = ms;
            updateNotification();
        }
    };

    private void sendDoor(boolean unlock, long generation, Command.DoorOrigin origin) {
        // Remembered for doorResult, which uses it to tell automatic results from user ones and to
        // pick the failure notice.
        doorOrigin = origin;
        if (ApproachBridge.doorCommandCancelsBridge(!unlock, unlock)) bridge.cancel();
        audioOffVerify.onCommandStart(System.currentTimeMillis());
        // The static chain flags are set before the submit, so widgets and MainActivity see the
        // busy state before any reply.
        lockCmdInFlight = true;
        lockChainUnlock = unlock;
        lockChainStartedMs = System.currentTimeMillis();
        setBusy(unlock ? "UNLOCK" : "LOCK", true);
        // BLE first. The route either falls back through the first callback with a
        // TransportAuthority reason, which starts the REST ladder, or reports its own outcome with
        // the door bits through the second.
        ble.submit(unlock ? BydBleCodec.CONTROL_UNLOCK : BydBleCodec.CONTROL_LOCK, generation,
                unlock ? Event.CommandKind.UNLOCK : Event.CommandKind.LOCK,
                why -> fireDoorAsRest(unlock, generation, why), (ok, reason, doorBits) -> {
                    // A negative doorBits means none came with the reply. Only a successful lock
                    // passes them on to the shadow.
                    if (ok && !unlock && doorBits >= 0) shadow.onBleLockAckDoorBits(doorBits, System.currentTimeMillis());
                    doorResult(unlock, generation, ok, reason, true);
                });
    }

    /**
     * The REST ladder of a door command: the PIN typed at sign-in, then the watch key's control
     * password (VehicleKeyResolver's order). A rejected password moves to the next rung.
     */
    private void fireDoorAsRest(boolean unlock, long generation, TransportAuthority.Reason why) {
        BydVehicleService svc = client();
        String vin = commandVin();
        // Without a client or VIN the command fails at once. It still goes through doorResult, so
        // the core and the busy flags are released.
        if (svc == null || vin == null) {
            doorResult(unlock, generation, false, "로그인 정보가 없습니다");
            return;
        }
        List<CommandTransportRouter.Transport> rungs = new ArrayList<>();
        // Each credential is tested alone, so with both a PIN and a watch password stored the
        // ladder is [REST_PIN, REST_WATCH_CONTROL_PWD]. With only the watch password it is the
        // single watch rung.
        if (VehicleKeyResolver.resolveDoorCredentialMode(storage.getPin(), null)
                == VehicleKeyResolver.DoorCredentialMode.PIN) {
            rungs.add(CommandTransportRouter.Transport.REST_PIN);
        }
        if (VehicleKeyResolver.resolveDoorCredentialMode(null, storage.getWatchControlPwd())
                == VehicleKeyResolver.DoorCredentialMode.WATCH_CONTROL_PWD) {
            rungs.add(CommandTransportRouter.Transport.REST_WATCH_CONTROL_PWD);
        }
        RestLadderSession ladder = RestLadderSession.from(new TransportAuthority.RestLadder(rungs, why),
                generation, unlock ? "UNLOCK" : "LOCK", vin);
        // An empty ladder, with neither credential stored, is failed before anything is sent.
        if (ladder.terminalizeEmpty() == RestLadderSession.Action.TERMINAL_FAILURE) {
            doorResult(unlock, generation, false, "로그인 정보가 없습니다");
            return;
        }
        fireRung(svc, ladder, unlock);
    }

    private void fireRung(BydVehicleService svc, RestLadderSession ladder, boolean unlock) {
        // The rung index is captured before sending, so the reply can be matched with
        // recordOutcome to the attempt it belongs to.
        int rung = ladder.attemptIndex();
        CommandTransportRouter.Transport transport = ladder.currentRung();
        LogManager.log(TAG, "OBS|DOOR|SEND|kind=" + ladder.commandType() + "|via=REST|rung=" + transport
                + "|why=" + ladder.terminalReason() + "|gen=" + ladder.generation());
        BydApiCallback<Boolean> cb = onMain((ok, reason) -> rungDone(svc, ladder, rung, unlock, ok, reason));
        // Each rung sends its own secret. REST_PIN uses the PIN, and every other transport uses
        // the watch control password.
        String secret = transport == CommandTransportRouter.Transport.REST_PIN
                ? storage.getPin() : storage.getWatchControlPwd();
        if (unlock) {
            svc.unlock(ladder.commandVin(), secret, cb);
        } else {
            svc.lock(ladder.commandVin(), secret, cb);
        }
    }

    private void rungDone(BydVehicleService svc, RestLadderSession ladder, int rung, boolean unlock,
                          boolean success, String reason) {
        // A success is SUCCESS. A failure that the guard classifies as a rejected password is
        // PRE_ACCEPT_FAILURE, which can move to the next rung. Any other failure is final. For
        // example, a rejected PIN moves to the watch password rung, while a network error ends the
        // ladder.
        RestLadderSession.AttemptOutcome outcome = success ? RestLadderSession.AttemptOutcome.SUCCESS
                : ControlPasswordGuard.rejects(ControlPasswordGuard.classify(false, reason))
                ? RestLadderSession.AttemptOutcome.PRE_ACCEPT_FAILURE
                : RestLadderSession.AttemptOutcome.FAILURE_FINAL;
        // The session answers FIRE_NEXT_RUNG, IGNORE_LATE, or an ending. A late reply produces no
        // result here.
        RestLadderSession.Action action = ladder.recordOutcome(ladder.generation(), rung, outcome);
        if (action == RestLadderSession.Action.FIRE_NEXT_RUNG) {
            LogManager.log(TAG, "OBS|DOOR|REST_LADDER|NEXT|why=" + reason);
            fireRung(svc, ladder, unlock);
        } else if (action != RestLadderSession.Action.IGNORE_LATE) {
            doorResult(unlock, ladder.generation(), success, reason);
        }
    }

    private void doorResult(boolean unlock, long generation, boolean success, String reason) {
        doorResult(unlock, generation, success, reason, false);
    }

    private void doorResult(boolean unlock, long generation, boolean success, String reason, boolean viaBle) {
        long now = System.currentTimeMillis();
        Event.CommandKind kind = unlock ? Event.CommandKind.UNLOCK : Event.CommandKind.LOCK;
        LogManager.log(TAG, "OBS|DOOR|RESULT|kind=" + kind + "|ok=" + success + "|gen=" + generation
                + (success ? "" : "|why=" + reason));
        // Any origin other than USER counts as automatic, including SYSTEM from recoveryLock.
        boolean automatic = doorOrigin != Command.DoorOrigin.USER;
        if (success) {
            // The ack carries the generation, so the core can tell which of its commands it
            // confirms.
            core.dispatch(new Event.CommandAcked(kind, now, generation));
            sLastKnownLock = unlock ? VehicleStatus.LockState.UNLOCKED : VehicleStatus.LockState.LOCKED;
            sLastKnownStatusMs = now;
            if (unlock) {
                lastUnlockWall = now;
                preempt.onUnlockEffect();
            } else if (automatic) {
                // Only a confirmed automatic lock goes to the pre-emptive policy, together with
                // whether the phone was still near with the signal held.
                preempt.onAutoLockConfirmed(commandVin(), true, classifier.isNear() && !signalLost, false, false, now);
            }
        } else {
            // The failure carries the server code parsed from the reason text and whether the
            // request failed before or after sending.
            core.dispatch(new Event.CommandFailed(kind, FailureAlertText.serverCode(reason), generation, phaseOf(reason)));
        }
        sRecentControlViaBle = viaBle;
        // Cleared for either outcome and either transport, before the busy flag, so
        // commandInFlight is false by the time stopIfUnwanted runs.
        lockCmdInFlight = false;
        FailureAlertText.Cause cause = FailureAlertText.classify(reason);
        String title = success
                ? getString(unlock ? R.string.toast_unlock_success : R.string.toast_lock_success)
                : FailureAlertText.title(unlock, cause);
        recordResult(title, now);
        setBusy(unlock ? "UNLOCK" : "LOCK", false);
        commandEnded();
        // Read and reset before any notice, so the next door command starts as a first try.
        int retry = doorRetry;
        doorRetry = 0;
        // The progress notice goes when a retry succeeds or when the last allowed retry is spent.
        // For example, a failed try 2 leaves the notice up and its alert offers try 3, while a
        // failed try 3 removes it.
        if (retry > 0 && (success || retry >= MAX_DOOR_RETRIES)) {
            cancelNotice(AudioBtMatcher.retryProgressNotificationId(NOTIF_BASE_ID));
        }
        // The lockout signs out and clears every notice: the fix is told after it, of the key there was.
        boolean bleKey = storage.hasBleKey();
        // A rejected password shows only the fix notice and skips the ordinary result and the stop
        // check.
        if (!success && credentialLockout(reason)) {
            notice(AudioBtMatcher.credentialFixNotificationId(NOTIF_BASE_ID, 0),
                    NotificationUxPolicy.criticalAlertChannelId(), title,
                    FailureAlertText.credentialFix(cause, unlock, bleKey), NotificationUxPolicy.Delivery.TRANSIENT_ALERT);
            return;
        }
        // The ordinary result is posted unless this is a failed automatic lock that already got
        // its own notice. Successes, unlocks and user commands reach it in every case.
        if (success || unlock || !automatic || !automaticLockFailureNotice(reason, now)) {
            // A retry button is offered on failure only, for a retryable cause, and while fewer
            // than MAX_DOOR_RETRIES tries were made. The first failure (retry 0) offers try 1, and
            // a failed try 3 offers none.
            postResult(success, title, success ? title : FailureAlertText.body(unlock, cause),
                    success || !FailureAlertText.isRetryable(cause) || retry >= MAX_DOOR_RETRIES
                            ? null : retryAction(unlock, cause, retry + 1));
        }
        stopIfUnwanted();
    }

    /** The alert's "다시 시도": the same command through the same start, as its next try. */
    private NotificationCompat.Action retryAction(boolean unlock, FailureAlertText.Cause cause, int nextTry) {
        // The intent re-enters onStartCommand as a door action, so a retry goes through the core
        // like a tap. FLAG_UPDATE_CURRENT with the fixed request code makes each new alert's try
        // number and cause replace the last.
        Intent intent = new Intent(this, AutoLockForegroundService.class)
                .setAction(unlock ? ACTION_WIDGET_UNLOCK : ACTION_WIDGET_LOCK)
                .putExtra(EXTRA_RETRY, nextTry)
                .putExtra(EXTRA_RETRY_CAUSE, cause.name());
        return new NotificationCompat.Action(0, "다시 시도", serviceIntent(intent, 308));
    }

    /**
     * A refused automatic lock with a fresh door fact is the door-open stop; one whose outcome is
     * unknown after sending is unconfirmed. Both get their own notice instead of the result.
     */
    private boolean automaticLockFailureNotice(String reason, long now) {
        // A door fact counts only if one was ever read. Its age goes to the policy, which decides
        // whether the refusal means an open door.
        if (LockDoorOpenPolicy.abortsLadder(false, reason, sLastDoorFactMs > 0L, now - sLastDoorFactMs)) {
            notifyKind(Command.NotifyKind.OPEN_WARNING);
            return true;
        }
        // No server code and a post-send phase mean the request may have reached the car without
        // any verdict coming back.
        if (FailureAlertText.serverCode(reason) == 0 && phaseOf(reason) == Event.FailurePhase.POST_SEND) {
            notifyKind(Command.NotifyKind.UNCONFIRMED);
            return true;
        }
        return false;
    }

    // ── Climate (vNext shadow for manual, sm core for automatic) ────────────

    private final VnextAutomationEngine.CommandSink sink = attempt -> {
        // Runs inside submitManual, which is how manualClimate finds the attempt in
        // reservedClimate right after the call.
        if (attempt.kind == VnextControlIntent.Kind.HVAC_ON || attempt.kind == VnextControlIntent.Kind.HVAC_OFF) {
            reservedClimate = attempt;
        } else {
            // Door commands belong to the sm core; a vNext door attempt is withdrawn unsent.
            main.post(() -> shadow.cancelBeforeTransport(attempt, System.currentTimeMillis()));
        }
    };

    private void toggleClimate(String source) {
        // The policy maps the stored climate belief to an on, an off, or neither. Neither means a
        // status read decides.
        NotificationAcActionPolicy.Action action =
                NotificationAcActionPolicy.resolve(storage.getUiClimateBelief());
        LogManager.log(TAG, "OBS|AC|TOGGLE|action=" + action);
        if (action == NotificationAcActionPolicy.Action.SEND_ON) {
            manualClimate(true, source);
        } else if (action == NotificationAcActionPolicy.Action.SEND_OFF) {
            manualClimate(false, source);
        } else {
            fetchThenToggleClimate(source);
        }
    }

    private void fetchThenToggleClimate(String source) {
        setBusy("AC", true);
        fetchStatus(status -> {
            // Cleared before manualClimate, which would otherwise skip the toggle as in-flight.
            setBusy("AC", false);
            applyStatus(status);
            if (status != null && status.hasClimateInfo()) {
                // Sends the opposite of what the car reports.
                manualClimate(!status.isClimateOn(), source);
            } else {
                // The car does not tell: the widgets show "?" instead of guessing.
                storage.setUiClimateUnknownConfirmed(true);
                sendAcUi(false, false);
                refreshAllWidgets(this);
                stopIfUnwanted();
            }
        }, why -> climateFailed(true, null, why));
    }

    private void manualClimate(boolean on, String source) {
        // One climate command at a time. A second tap while AC is busy is logged and dropped.
        if (storage.isUiBusy("AC")) {
            LogManager.log(TAG, "OBS|AC|SKIP|reason=in-flight");
            return;
        }
        setBusy("AC", true);
        // Preview-only shadow: send directly with no attempt, so no readback confirms it.
        if (!shadowActive) {
            sendClimate(on, null);
            return;
        }
        // Cleared before submitManual, so an attempt left from an earlier call cannot pass as this
        // one's.
        reservedClimate = null;
        VnextAutomationReducer.Result r = shadow.submitManual(
                on ? VnextControlIntent.Kind.HVAC_ON : VnextControlIntent.Kind.HVAC_OFF,
                "home_widget".equals(source) ? VnextControlIntent.Origin.WIDGET : VnextControlIntent.Origin.USER,
                System.currentTimeMillis());
        VnextCommandAttempt attempt = reservedClimate;
        reservedClimate = null;
        LogManager.log(TAG, "OBS|AC|VNEXT|on=" + on + "|decision=" + r.decision.disposition + ":" + r.decision.reason);
        // No attempt means the shadow declined to send. Its decision reason becomes the failure
        // text.
        if (attempt == null) {
            climateFailed(on, null, r.decision.reason);
            return;
        }
        // Marked sent before the request goes out, so the attempt is in the sent state before any
        // reply arrives.
        shadow.markSent(attempt);
        sendClimate(on, attempt);
    }

    private void sendClimate(boolean on, VnextCommandAttempt attempt) {
        BydVehicleService svc = client();
        String vin = commandVin();
        if (svc == null || vin == null) {
            climateFailed(on, attempt, "로그인 정보가 없습니다");
            return;
        }
        BydApiCallback<Boolean> cb = onMain((ok, reason) -> {
            if (ok) {
                climateSucceeded(on, attempt);
            } else {
                climateFailed(on, attempt, reason);
            }
        });
        if (on) {
            // A wind level of zero or less is sent as null. The temperature, cycle mode and secret
            // come from storage on each call.
            int wind = storage.getAcWindLevel();
            svc.startClimate(vin, storage.getAcTargetTemp(), MANUAL_AC_SESSION_MINUTES,
                    storage.getAcCycleMode(), wind > 0 ? wind : null, controlSecret(), cb);
        } else {
            svc.stopClimate(vin, controlSecret(), cb);
        }
    }

    private void climateSucceeded(boolean on, VnextCommandAttempt attempt) {
        LogManager.log(TAG, "OBS|AC|RESULT|on=" + on + "|ok=true");
        // Automatic climate (no attempt) finishes at once. Manual climate waits for the confirming
        // readback first.
        if (attempt == null) {
            climateDone(on);
            return;
        }
        // The command counts as done once the readback has closed the vNext attempt.
        shadow.markDeliveryAcked(attempt);
        confirmClimate(attempt, () -> climateDone(on));
    }

    private void climateDone(boolean on) {
        long now = System.currentTimeMillis();
        // Matches a climate command of the core; otherwise the core takes it as a manual change.
        core.dispatch(new Event.CommandAcked(on ? Event.CommandKind.CLIMATE_ON : Event.CommandKind.CLIMATE_OFF, now));
        believeClimate(on);
        // Only a climate-on schedules the end-of-session readback. An off cancels any readback
        // still pending.
        scheduleClimateSessionReadback(on, MANUAL_AC_SESSION_MINUTES * 60_000L);
        String title = getString(on ? R.string.toast_ac_start : R.string.toast_ac_stop);
        recordResult(title, now);
        sendAcUi(on, true);
        setBusy("AC", false);
        commandEnded();
        postResult(true, title, title);
        stopIfUnwanted();
    }

    private void climateFailed(boolean on, VnextCommandAttempt attempt, String reason) {
        // An off refused because the climate was already off counts as a successful off, readback
        // included.
        if (!on && climateOffAlreadyOff(reason)) {
            climateSucceeded(false, attempt);
            return;
        }
        long now = System.currentTimeMillis();
        LogManager.log(TAG, "OBS|AC|RESULT|on=" + on + "|ok=false|why=" + reason);
        if (attempt != null) shadow.markDeliveryFailed(attempt, now);
        core.dispatch(new Event.CommandFailed(on ? Event.CommandKind.CLIMATE_ON : Event.CommandKind.CLIMATE_OFF,
                FailureAlertText.serverCode(reason), 0L, phaseOf(reason)));
        Boolean belief = storage.getUiClimateBelief();
        String title = "에어컨 " + (on ? "켜기 실패" : "끄기 실패");
        recordResult(title, now);
        // The UI goes back to the stored belief. An unknown belief is sent as off and marked not
        // known.
        sendAcUi(Boolean.TRUE.equals(belief), belief != null);
        setBusy("AC", false);
        commandEnded();
        // A lockout skips the failure notice and the stop check, as the door and trunk results do.
        if (credentialLockout(reason)) return;
        postResult(false, title, "제어에 실패했습니다. 잠시 후 다시 시도해 주세요.");
        stopIfUnwanted();
    }

    /**
     * A climate session ends on its own in the car: read it back when it should have ended, so
     * the core and the widgets do not keep a running climate that is off.
     */
    private void scheduleClimateSessionReadback(boolean on, long sessionMs) {
        // Any pending readback is cancelled and the try count restarts, so only the newest session
        // is followed. A manual on posts the first read 900,000 ms later.
        main.removeCallbacks(climateSessionReadback);
        climateReadbackAttempt = 0;
        if (on) main.postDelayed(climateSessionReadback, sessionMs);
    }

    private final Runnable climateSessionReadback = new Runnable() {
        @Override
        public void run() {
            // The try number is captured now, so the policy judges the reply by the try it belongs
            // to.
            int attempt = climateReadbackAttempt;
            // A reply without climate information counts as a failed read, the same as an error.
            fetchStatus(status -> climateReadback(status != null && status.hasClimateInfo()
                            ? ClimateSessionReadbackPolicy.onSuccess(status.isClimateOn(), attempt)
                            : ClimateSessionReadbackPolicy.onFailure(attempt), status),
                    why -> climateReadback(ClimateSessionReadbackPolicy.onFailure(attempt), null));
        }
    };

    private void climateReadback(ClimateSessionReadbackPolicy.Decision d, VehicleStatus status) {
        LogManager.log(TAG, "OBS|AC|SESSION_READBACK|" + d + "|attempt=" + climateReadbackAttempt);
        if (status != null) applyStatus(status);
        // RETRY reads again after CLIMATE_READBACK_RETRY_MS (one minute) as the next try.
        if (d == ClimateSessionReadbackPolicy.Decision.RETRY) {
            climateReadbackAttempt++;
            main.postDelayed(climateSessionReadback, CLIMATE_READBACK_RETRY_MS);
        } else if (d == ClimateSessionReadbackPolicy.Decision.APPLY_OFF_AND_COMPLETE) {
            // The core is told only if it still believes the climate on, so a core already off
            // gets no repeated event.
            if (core.currentState().climateOn) core.dispatch(new Event.ManualClimateObserved(false));
            adoptClimate(false);
            sendAcUi(false, true);
        } else if (d == ClimateSessionReadbackPolicy.Decision.MARK_UNKNOWN_AND_COMPLETE) {
            // The stored belief is cleared, so widgets and the notification show the climate as
            // not known.
            storage.setUiClimateBelief(null);
            sendAcUi(false, false);
            refreshAllWidgets(this);
        }
    }

    /** The vNext attempt ends only on a readback; without one its effect stays unknown. */
    private void confirmClimate(VnextCommandAttempt attempt, Runnable then) {
        fetchStatus(status -> {
            long now = System.currentTimeMillis();
            // Any decision other than COMMAND_STATE_UPDATED leaves the attempt's effect unknown.
            VnextAutomationReducer.Result r = shadow.confirmEffectFromVehicleStatus(attempt, status, now);
            LogManager.log(TAG, "OBS|AC|READBACK|decision=" + r.decision.reason);
            if (!"COMMAND_STATE_UPDATED".equals(r.decision.reason)) {
                shadow.markEffectUnknown(attempt, now);
            }
            // The completion runs either way, so the user's success notice does not wait on a
            // readback that failed.
            then.run();
        }, why -> {
            shadow.markEffectUnknown(attempt, System.currentTimeMillis());
            then.run();
        });
    }

    private void sendAcUi(boolean on, boolean known) {
        // setPackage keeps the broadcast inside this app. ac_known tells whether ac_on is a real
        // reading.
        sendBroadcast(new Intent(ACTION_AC_UI).setPackage(getPackageName())
                .putExtra("ac_on", on)
                .putExtra("ac_known", known));
    }

    // ── Trunk ────────────────────────────────────────────────────────────────

    private void trunk(String action) {
        // One trunk command at a time. A second request while TRUNK is busy is dropped.
        if (storage.isUiBusy("TRUNK")) {
            LogManager.log(TAG, "OBS|TRUNK|SKIP|reason=in-flight");
            return;
        }
        boolean wasOpen = storage.isUiTrunkOpen();
        boolean toggle = ACTION_TRUNK_TOGGLE.equals(action);
        // A toggle inverts the stored state. Otherwise the action names the direction.
        boolean open = toggle ? !wasOpen : ACTION_TRUNK_OPEN.equals(action);
        // The car has one toggling trunk command: an explicit direction the trunk is known to be
        // in already sends nothing.
        boolean knownOpen = RemoteCommandGuardPolicy.trunkLatchTrustedForDirection(
                storage.getOpeningLatchMs("trunk"), trunkReadWall, trunkClosedWall)
                || RemoteCommandGuardPolicy.trunkOpenMemoryUsable(trunkReadWall, trunkClosedWall);
        // Closed is known only when open is not, and a close has been seen at least once.
        boolean knownClosed = !knownOpen && trunkClosedWall > 0L;
        // Only an explicit open or close can be skipped. A toggle sends every time. For example, a
        // CLOSE with a recorded close and no trusted open is reported as already closed and sends
        // nothing.
        if (!toggle && (open ? knownOpen : knownClosed)) {
            LogManager.log(TAG, "OBS|TRUNK|SKIP|reason=already-" + (open ? "open" : "closed"));
            String title = open ? "트렁크가 이미 열려 있어요" : "트렁크가 이미 닫혀 있어요";
            recordResult(title, System.currentTimeMillis());
            postResult(true, title, title);
            stopIfUnwanted();
            return;
        }
        // The function value comes from the stored state, not the requested direction, since the
        // car toggles the trunk.
        int functionValue = TrunkCommandPolicy.functionFor(
                wasOpen ? VehicleStatus.DoorOpenState.OPEN : VehicleStatus.DoorOpenState.CLOSED);
        setBusy("TRUNK", true);
        // BLE first, with the current time as the generation and no command kind. REST runs only
        // through the fallback callback.
        ble.submit(BydBleCodec.CONTROL_TRUNK, System.currentTimeMillis(), null,
                why -> trunkAsRest(open, functionValue), (ok, reason, doorBits) -> {
                    // Any BLE reply, success or not, switches the source icon to BLE.
                    sRecentControlViaBle = true;
                    trunkResult(open, ok, reason);
                });
    }

    private void trunkAsRest(boolean open, int functionValue) {
        BydVehicleService svc = client();
        String vin = commandVin();
        if (svc == null || vin == null) {
            trunkResult(open, false, "로그인 정보가 없습니다");
            return;
        }
        LogManager.log(TAG, "OBS|TRUNK|SEND|open=" + open + "|fn=" + functionValue);
        svc.trunk(vin, functionValue, controlSecret(), onMain((ok, reason) -> trunkResult(open, ok, reason)));
    }

    private void trunkResult(boolean open, boolean success, String reason) {
        long now = System.currentTimeMillis();
        LogManager.log(TAG, "OBS|TRUNK|RESULT|open=" + open + "|ok=" + success + (success ? "" : "|why=" + reason));
        if (success) {
            // Only a success changes the stored trunk state. A failure leaves the earlier belief.
            storage.setUiTrunkOpen(open);
            if (open) shadow.onTrunkOpenCommanded(now);
            if (!open) {
                trunkClosedWall = now;
                // A close may also release the app-set trunk latch, depending on the latch time
                // and the last trunk read.
                if (RemoteCommandGuardPolicy.releasesAppTrunkLatch(now, storage.getOpeningLatchMs("trunk"),
                        trunkReadWall)) {
                    storage.setOpeningLatchMs("trunk", 0L);
                }
            }
        }
        String title = success ? (open ? "트렁크를 열었어요" : "트렁크를 닫았어요") : "트렁크 제어 실패";
        recordResult(title, now);
        setBusy("TRUNK", false);
        if (!success && credentialLockout(reason)) return;
        postResult(success, title, success ? title : "제어에 실패했습니다. 잠시 후 다시 시도해 주세요.");
        stopIfUnwanted();
    }

    // ── Status ───────────────────────────────────────────────────────────────

    private void periodicStatus() {
        long now = System.currentTimeMillis();
        // A positive deferMs means the alarm came early. It is re-armed for that delay and nothing
        // is read.
        long deferMs = PeriodicStatusPolicy.deferMs(now, lastPeriodicStatusMs, PERIODIC_STATUS_INTERVAL_MS);
        if (deferMs > 0L) {
            armPeriodicAlarm(deferMs);
            return;
        }
        lastPeriodicStatusMs = now;
        // The next alarm is armed before the read, so a failing read still keeps the cycle going.
        armPeriodicAlarm(PERIODIC_STATUS_INTERVAL_MS);
        fetchStatus(this::applyStatus, why -> LogManager.log(TAG, "OBS|PERIODIC_STATUS|FAIL|why=" + why));
    }

    private void armPeriodicAlarm(long delayMs) {
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // Elapsed-time wakeup allowed while idle. The PendingIntent is the same each time, so
            // each arm replaces the last.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delayMs, periodicStatusIntent());
        } catch (Throwable t) {
            // A failure to arm is only logged. No alarm is pending until something arms one again.
            LogManager.log(TAG, "OBS|PERIODIC_STATUS|ARM_FAILED|" + t);
        }
    }

    private PendingIntent periodicStatusIntent() {
        // Goes to PeriodicStatusReceiver, not to the service directly. Request code 401 with
        // FLAG_UPDATE_CURRENT keeps a single alarm intent.
        return PendingIntent.getBroadcast(this, 401,
                new Intent(this, PeriodicStatusReceiver.class).setAction(ACTION_PERIODIC_STATUS),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Takes a status read into the mirror, both engines, the widgets and the notification. */
    private void applyStatus(VehicleStatus status) {
        // A failed read arrives as null here and changes nothing.
        if (status == null) return;
        long now = System.currentTimeMillis();
        VehicleStatus.LockState lock = status.getLockState();
        int lockValue = Event.LOCK_UNKNOWN;
        // Only a definite lock state updates the mirror. Anything else reaches the core as
        // LOCK_UNKNOWN.
        if (lock == VehicleStatus.LockState.LOCKED || lock == VehicleStatus.LockState.UNLOCKED) {
            sLastKnownLock = lock;
            sLastKnownStatusMs = now;
            lockValue = lock == VehicleStatus.LockState.LOCKED ? Event.LOCK_LOCKED : Event.LOCK_UNLOCKED;
        }
        // A zero battery reading keeps the last known value.
        if (status.getBatteryPercentage() > 0) sLastKnownBattery = status.getBatteryPercentage();
        if (status.hasClimateInfo()) believeClimate(status.isClimateOn());
        // Any known door state refreshes the door-fact time used by automaticLockFailureNotice.
        if (status.getAnyDoorOpen() != VehicleStatus.DoorOpenState.UNKNOWN) sLastDoorFactMs = now;
        if (status.getTrunkOpen() != VehicleStatus.DoorOpenState.UNKNOWN) {
            // A known trunk reading replaces the stored trunk state. A closed one also counts as
            // the last close for trunk().
            storage.setUiTrunkOpen(status.getTrunkOpen() == VehicleStatus.DoorOpenState.OPEN);
            trunkReadWall = now;
            if (status.getTrunkOpen() == VehicleStatus.DoorOpenState.CLOSED) trunkClosedWall = now;
        }
        LogManager.log(TAG, "OBS|STATUS|lock=" + lock + "|battery=" + status.getBatteryPercentage()
                + "|climate=" + (status.hasClimateInfo() ? status.isClimateOn() : "?"));
        // The car reporting power off ends a drive: pending steps are pulled before the core decides.
        if (lastPowerGear == 3 && status.getPowerGear() == 1) flushSteps(StepFlushPolicy.Reason.POWER_OFF_REPORT);
        lastPowerGear = status.getPowerGear();
        core.dispatch(new Event.VehicleStatusObserved(lockValue, status.getPowerGear(), status.getSpeed(),
                status.isAnyDoorOpen(), status.isClimateOn(), status.isSpeedPresent()));
        shadow.onVehicleStatus(status, now);
        refreshAllWidgets(this);
        updateNotification();
        publishState();
    }

    // ── Automation: the car's advertising, the phone's sensors, the car's audio Bluetooth ───

    /** Starts or stops each input as the settings now want it. */
    private void applyAutomationSettings() {
        // Automation runs only while the service runs and monitoring is enabled. Otherwise every
        // input is stopped below.
        boolean on = running && storage.isServiceEnabled();
        String mac = storage.getBleMacAddress();
        // The MAC is trimmed and upper-cased, so case and surrounding spaces do not start a second
        // scan. A blank MAC means no scan.
        mac = mac == null || mac.trim().isEmpty() ? null : mac.trim().toUpperCase(Locale.ROOT);
        // A changed MAC stops the old scan first, so the next line starts one for the new MAC.
        if (!on || mac == null || !mac.equals(scanMac)) stopScan();
        if (on && mac != null && scanCallback == null) startScan(mac);
        // The step detector follows only the on flag. Shake listening also needs the setting and
        // no master pause.
        stepListening = listen(Sensor.TYPE_STEP_DETECTOR, on, stepListening);
        // The registration time is kept from the first registration. stepHealth refreshes it when
        // it re-registers.
        if (stepListening && stepRegisteredWall == 0L) stepRegisteredWall = System.currentTimeMillis();
        shakeListening = listen(Sensor.TYPE_ACCELEROMETER,
                on && storage.isShakeToLock() && !storage.isMasterPaused(), shakeListening);
    }

    private void stopAutomation() {
        stopScan();
        poller.stop();
        // One call removes the shared listener from every sensor it was registered on.
        if (sensors != null) sensors.unregisterListener(sensorListener);
        stepListening = shakeListening = baroListening = false;
        // The pending loss, step-health, audio-off, reminder and readback timers are dropped.
        main.removeCallbacks(lossCheck);
        main.removeCallbacks(stepHealth);
        main.removeCallbacks(audioOffDue);
        main.removeCallbacks(pauseReminder);
        main.removeCallbacks(climateSessionReadback);
    }

    private boolean listen(int type, boolean want, boolean active) {
        // With no sensor manager, or no change wanted, the current state comes back unchanged.
        if (sensors == null || want == active) return active;
        Sensor sensor = sensors.getDefaultSensor(type);
        // A device without this sensor type reports it as not registered.
        if (sensor == null) return false;
        if (!want) {
            sensors.unregisterListener(sensorListener, sensor);
            return false;
        }
        // registerListener's return value becomes the state, so a refused registration reads as
        // not listening. The accelerometer uses the faster GAME rate to catch shake peaks.
        return sensors.registerListener(sensorListener, sensor, type == Sensor.TYPE_ACCELEROMETER
                ? SensorManager.SENSOR_DELAY_GAME : SensorManager.SENSOR_DELAY_NORMAL);
    }

    // Scan

    private void startScan(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A disabled adapter gives no scanner. The adapter state broadcast later reruns the
        // settings pass to try again.
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            LogManager.log(TAG, "OBS|SCAN|UNAVAILABLE|mac=" + mac);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Older platforms drop a sixth start within 30 s without telling: wait for a free slot.
        long retryAt = scanBudget.retryAtIfSaturated(now);
        // Only platforms that drop excess starts silently wait here. Others start and report a
        // failure through onScanFailed.
        if (retryAt >= 0L && ScanStartBudget.silentRejectPlatform(Build.VERSION.SDK_INT)) {
            LogManager.log(TAG, "OBS|SCAN|BUDGET_WAIT|ms=" + (retryAt - now));
            // The retry is a whole settings pass, so it checks again whether a scan is still
            // wanted.
            main.postDelayed(this::applyAutomationSettings, retryAt - now);
            return;
        }
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Results from a replaced callback or from another device are ignored.
                if (scanCallback == this && result.getDevice() != null
                        && mac.equalsIgnoreCase(result.getDevice().getAddress())) {
                    onAdvSample(result.getRssi());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                LogManager.log(TAG, "OBS|SCAN|FAILED|code=" + errorCode);
            }
        };
        try {
            // The address filter limits results to the car's advertising.
            scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(mac).build()),
                    new ScanSettings.Builder().setScanMode(SCAN_MODE).build(), callback);
        } catch (RuntimeException e) {
            LogManager.log(TAG, "OBS|SCAN|START_FAILED|" + e);
            return;
        }
        // Counted only when the start did not throw.
        scanBudget.record(now);
        scanCallback = callback;
        scanMac = mac;
        scanStartedElapsed = now;
        LogManager.log(TAG, "OBS|SCAN|START|mac=" + mac);
        // The watchdog first looks after one scan cycle.
        main.postDelayed(scanWatch, ScanSilencePolicy.cycleMs(SCAN_MODE));
    }

    private void stopScan() {
        main.removeCallbacks(scanWatch);
        ScanCallback callback = scanCallback;
        // Fields are cleared before stopping, so a late result on this callback no longer matches
        // scanCallback.
        scanCallback = null;
        scanMac = null;
        if (callback == null) return;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
            // A throw from the platform is ignored. The fields are already cleared.
            if (scanner != null) scanner.stopScan(callback);
        } catch (RuntimeException ignored) {
        }
    }

    /** A scan cycle without the car's advertising may mean a stalled scanner: restart it once. */
    private final Runnable scanWatch = new Runnable() {
        @Override
        public void run() {
            if (scanCallback == null) return;
            long now = SystemClock.elapsedRealtime();
            long cycle = ScanSilencePolicy.cycleMs(SCAN_MODE);
            // Rescan only when a whole cycle passed with no advertisement since this start and
            // AdvRecoveryPolicy allows it. Rescans are spaced by the platform start window.
            if (ScanSilencePolicy.silentCycleBeforeCapture(true, lastAdvElapsed, scanStartedElapsed, now, cycle)
                    && AdvRecoveryPolicy.decide(true, lockCmdInFlight, lastAdvElapsed > 0L, signalLost,
                    lastAdvRecoveryElapsed, now, ScanStartBudget.PLATFORM_WINDOW_MS, 0L, 0L)
                    == AdvRecoveryPolicy.Decision.RESCAN) {
                lastAdvRecoveryElapsed = now;
                LogManager.log(TAG, "OBS|SCAN|RECOVERY_RESCAN");
                String mac = scanMac;
                // stopScan clears scanMac, so the MAC was saved first.
                stopScan();
                startScan(mac);
                return;
            }
            // Otherwise the check repeats every scan cycle.
            main.postDelayed(this, cycle);
        }
    };

    // Advertising and GATT samples

    private void onAdvSample(int raw) {
        // Advertising times are recorded even when the sample is not used, because the route and
        // the hold logic read them.
        lastAdvElapsed = SystemClock.elapsedRealtime();
        lastAdvWall = System.currentTimeMillis();
        // While GATT is the source, advertising only refreshes these times.
        if (!authority.acceptsAdvSample()) return;
        onSample(raw, "ADV");
        // Each accepted advertising sample may open the hold session.
        holdConnect();
    }

    /** A link RSSI read: into the same pipeline while GATT is the source (ProximitySourceAuthority). */
    private void onGattRssi(int raw, long epoch) {
        long now = SystemClock.elapsedRealtime();
        // The gate checks the read against the authority and its epoch. When it enters the
        // pipeline, it is recorded as accepted, watched by the trip, fed through onSample, and the
        // hold is judged again.
        if (GattRssiInjectionGate.route(authority, epoch, raw, GATT_RSSI_BIAS_DB, calibrated -> {
            authority.onGattSampleAccepted(now);
            gattTrip.onSample(now, calibrated);
            onSample(calibrated, "GATT");
        })) {
            holdRelease();
        }
    }

    private void onSample(int raw, String src) {
        long now = SystemClock.elapsedRealtime();
        long wall = System.currentTimeMillis();
        // Any sample after a loss counts as a reacquire, whichever source it came from.
        boolean reacquired = signalLost;
        boolean seeded = ema == null || reacquired;
        lastRaw = raw;
        lastSampleElapsed = now;
        lastSampleWall = wall;
        // A reacquired signal starts a fresh average and trend.
        double f = seeded ? raw : RSSI_EMA_ALPHA * raw + (1 - RSSI_EMA_ALPHA) * ema;
        // With alpha 0.3, an average of -70 and a sample of -60 give 0.3 × -60 + 0.7 × -70 = -67.
        ema = f;
        // The engines get this rounded value. The classifier and the threshold tests use the
        // unrounded average f.
        int filtered = (int) Math.round(f);
        int unlockRssi = storage.getUnlockRssi();
        int lockRssi = storage.getLockRssi();
        // A reacquire resets the trend and weak start, and every listener hears of it before this
        // sample is classified.
        if (reacquired) {
            signalLost = false;
            trend.reset();
            weakStartElapsed = 0L;
            LogManager.log(TAG, "OBS|BLE|REACQUIRED|rssi=" + raw);
            core.dispatch(new Event.BleReacquired(filtered));
            shadow.onBleReacquired(wall);
            promotion.onBleReacquired(authority.epoch());
            preempt.onReacquire();
        }
        long weakBefore = weakStartElapsed;
        boolean strengtheningBefore = strengthening;
        // update returns the run's start time, or zero when the signal is not weakening.
        weakStartElapsed = trend.update(weakStartElapsed, f, now);
        strengthening = trend.isStrengthening();
        boolean weakening = weakStartElapsed > 0L;
        if (strengthening) lastStrengtheningWall = wall;
        // The start of a weakening run pulls pending steps before the departure decisions that
        // count them.
        if (weakening && weakBefore == 0L) flushSteps(StepFlushPolicy.Reason.WEAK_RUN_START);
        preempt.onFrame(weakening, wall);
        // The classifier mode depends on the recent climate start and the audio link.
        RssiProximityClassifier.Mode mode = RssiModeSelector.select(lastClimateStartWall, wall,
                false, audioBtConnected, audioBtConnected, false);
        // The near line is the unlock threshold as the pre-emptive policy adjusts it for this
        // frame.
        double nearLine = preempt.effectiveThreshold(new PreemptiveUnlockPolicy.Frame().now(wall).ema(f).raw(raw)
                .unlock(unlockRssi).lock(lockRssi).src(src).prevSrc(lastSrc).seeded(seeded)
                .gattAuthenticated("GATT".equals(src)).tripped("GATT".equals(src) && gattTrip.tripped())
                .weakening(weakening)
                .lastStrengtheningMs(lastStrengtheningWall).lastProximityNear(classifier.isNear())
                .audioBt(audioBtConnected).commandInFlight(lockCmdInFlight)
                .autoUnlockEnabled(storage.isAutoUnlockOnApproach()).masterPaused(storage.isMasterPaused())
                .bindingKey(commandVin()));
        // Updated after the frame, so prevSrc above held the previous sample's source.
        lastSrc = src;
        boolean candidateBefore = classifier.farCandidateInProgress();
        // Returns TRUE for a NEAR edge, FALSE for a FAR edge and null for no edge.
        Boolean edge = classifier.update(f, nearLine, lockRssi, now, now, mode);
        core.dispatch(new Event.RssiSample(filtered, weakening));
        shadow.onRssi(filtered, weakening, wall);
        // A far candidate that has just begun also pulls pending steps.
        if (!candidateBefore && classifier.farCandidateInProgress()) flushSteps(StepFlushPolicy.Reason.FAR_CANDIDATE);
        if (Boolean.TRUE.equals(edge)) {
            onNearEdge(wall);
        } else if (Boolean.FALSE.equals(edge)) {
            onFarEdge(wall, weakening);
        } else if (classifier.reconfirmedOnLastUpdate()) {
            flushSteps(StepFlushPolicy.Reason.FAR_RECONFIRMED);
            preempt.onFarReconfirm();
            shadow.onFarConfirmed(wall);
        }
        if (classifier.collapsedOnLastUpdate()) shadow.onFarCollapsed(wall);
        // A far average at or below the lock threshold lets a later loss while near be promoted to
        // a departure.
        if (!classifier.isNear() && f <= lockRssi) promotion.onFreshFar(authority.epoch());
        // Weakening counts as held once the run has lasted the state machine's minimum departure
        // weakening time.
        boolean weakHeld = weakening && now - weakStartElapsed >= AutoLockStateMachine.DEPARTURE_WEAKENING_MIN_MS;
        // At most one trend event per sample, in this order: reacquire, new strengthening, newly
        // held weakening, stationary.
        PrefetchDecision.Event trendEvent = reacquired ? PrefetchDecision.Event.REACQUIRED
                : strengthening && !strengtheningBefore ? PrefetchDecision.Event.STRENGTHENING
                : weakHeld && !weakHeldSeen ? PrefetchDecision.Event.WEAKENING_HELD
                : PrefetchDecision.Event.STATIONARY;
        weakHeldSeen = weakHeld;
        // Nearing the lock band means the average is at or below the lock threshold plus
        // LOCK_BAND_MARGIN_DB.
        prefetch(trendEvent, f <= lockRssi + PrefetchDecision.LOCK_BAND_MARGIN_DB, weakening, wall);
        // Each sample moves the loss deadline forward.
        armSignalLoss(now);
        publishState();
    }

    private void onNearEdge(long wall) {
        LogManager.log(TAG, "OBS|PROXIMITY|NEAR|rssi=" + ema);
        core.dispatch(new Event.ProximityChanged(Event.Proximity.NEAR));
        shadow.onProximity(true, wall);
        promotion.onNear();
        preempt.onEdge();
        audioOffVerify.onEpisodeStart();
        // A new near episode re-enables the once-per-episode unlock-miss notice and recovery lock.
        unlockMissNotified = false;
        recoveryLockSent = false;
        // Steps walked up to the car bridge to an approach without waiting for steps near it.
        if (bridge.onNearEdge(wall) || bridge.armRetainedEvidence(wall)) {
            // The bridge fires after its delay, and fireApproachBridge checks its conditions again
            // then.
            main.postDelayed(this::fireApproachBridge, bridge.bridgeDelayMs());
        }
    }

    private void onFarEdge(long wall, boolean weakening) {
        // A FAR edge reached in CONFIRMED_DEPARTURE mode is passed to the core as a confirmed
        // departure.
        boolean confirmedDeparture =
                classifier.lastConfirmCandidateMode() == RssiProximityClassifier.Mode.CONFIRMED_DEPARTURE;
        LogManager.log(TAG, "OBS|PROXIMITY|FAR|rssi=" + ema + "|mode=" + classifier.lastConfirmCandidateMode());
        // Steps toward a departure on foot are counted from the FAR edge.
        stepsSinceFar = 0;
        flushSteps(StepFlushPolicy.Reason.FAR_CONFIRMED);
        bridge.cancelActive();
        core.dispatch(new Event.ProximityChanged(Event.Proximity.FAR, confirmedDeparture, true, weakening));
        shadow.onProximity(false, wall);
        shadow.onFarConfirmed(wall);
    }

    private void fireApproachBridge() {
        long wall = System.currentTimeMillis();
        // Dropped if the service stopped or the bridge no longer wants to fire when the delay
        // ends.
        if (!running || !bridge.shouldFireNow(wall)) return;
        String skip = ApproachSyntheticGate.skipReason(core.currentState(), wall,
                ApproachRssiObservability.FRESH_MS, AutoLockStateMachine.APPROACH_DEPARTURE_TREND_MS);
        LogManager.log(TAG, "OBS|APPROACH_BRIDGE|" + (skip == null ? "FIRE" : "SKIP|why=" + skip));
        if (skip != null) return;
        // The steps walked before the near edge count as the approach steps.
        core.dispatch(new Event.StepDetected(AutoLockStateMachine.LOCK_STEP_COUNT, stepsSinceFar, false));
        shadow.onApproachConfirmed(wall);
    }

    /** Reads the car's status ahead of an approach or a departure when PrefetchDecision says so. */
    private void prefetch(PrefetchDecision.Event event, boolean nearingLockBand, boolean weakening, long wall) {
        // Steps and motion count when they fall within the lock step window. A read still running,
        // or started under AUTO_FETCH_REUSE_MS ago, counts as recent.
        PrefetchDecision.Decision d = PrefetchDecision.decide(new PrefetchDecision.Input().event(event)
                .steps(lastStepWall > 0L && wall - lastStepWall <= AutoLockStateMachine.LOCK_STEP_WINDOW_MS)
                .motion(lastMotionWall > 0L && wall - lastMotionWall <= AutoLockStateMachine.LOCK_STEP_WINDOW_MS)
                .recentAutoFetch(autoFetchInFlight
                        || (lastAutoFetchWall > 0L && wall - lastAutoFetchWall < AUTO_FETCH_REUSE_MS))
                .nearingLockBand(nearingLockBand).weakeningNow(weakening));
        if (d.action == PrefetchDecision.Action.SKIP) return;
        LogManager.log(TAG, "OBS|PREFETCH|" + d);
        // Marked before sending, so later samples see the read in flight.
        autoFetchInFlight = true;
        lastAutoFetchWall = wall;
        fetchStatus(status -> {
            autoFetchInFlight = false;
            applyStatus(status);
        }, why -> autoFetchInFlight = false);
    }

    private void fetchStatus(Consumer<VehicleStatus> onStatus, Consumer<String> onError) {
        BydVehicleService svc = client();
        String vin = commandVin();
        // No client or VIN: the error callback runs at once on the calling thread, not posted.
        if (svc == null || vin == null) {
            onError.accept("로그인 정보가 없습니다");
            return;
        }
        svc.fetchVehicleStatus(vin, new BydApiCallback<VehicleStatus>() {
            @Override
            public void onSuccess(VehicleStatus status) {
                // Both outcomes are posted to the main Handler, so callers touch state on the main
                // thread.
                main.post(() -> onStatus.accept(status));
            }

            @Override
            public void onError(String errorMessage, Exception exception) {
                String why = reasonOf(errorMessage, exception);
                LogManager.log(TAG, "OBS|STATUS|FAIL|why=" + why);
                main.post(() -> onError.accept(why));
            }
        });
    }

    // Signal loss

    /**
     * Each sample moves the loss deadline to one grace delay (plus a scan cycle) after it; a
     * change of source binds the deadline of the last sample to the new source's epoch.
     */
    private void armSignalLoss(long sampleElapsed) {
        // The grace length depends on the core's current state.
        lossGraceMs = SignalLossGracePolicy.delayMs(core.currentState());
        // A zero previous deadline lets the policy take the sample time plus grace, with a scan
        // cycle as tolerance.
        lossDeadlineElapsed = SignalLossGraceDeadlinePolicy.choose(0L, sampleElapsed + lossGraceMs,
                ScanSilencePolicy.cycleMs(SCAN_MODE));
        // The epoch binds this deadline to the current source.
        lossEpoch = authority.epoch();
        main.removeCallbacks(lossCheck);
        // One pending check at a time: the old one is removed before the new one is posted.
        main.postDelayed(lossCheck, SignalLossGraceDeadlinePolicy.remainingMs(lossDeadlineElapsed,
                SystemClock.elapsedRealtime()));
    }

    /** A core transition into a departure context shortens a running grace delay, never lengthens it. */
    private void shortenSignalLoss(State after) {
        // Nothing to shorten while the signal is already lost or before any sample.
        if (signalLost || lastSampleElapsed == 0L) return;
        long grace = SignalLossGracePolicy.delayMs(after);
        long deadline = SignalLossGraceDeadlinePolicy.choose(lossDeadlineElapsed, lastSampleElapsed + grace,
                ScanSilencePolicy.cycleMs(SCAN_MODE));
        // The same deadline means the pending check stays as it is.
        if (deadline == lossDeadlineElapsed) return;
        lossGraceMs = grace;
        lossDeadlineElapsed = deadline;
        long now = SystemClock.elapsedRealtime();
        main.removeCallbacks(lossCheck);
        main.postDelayed(lossCheck, SignalLossGraceDeadlinePolicy.remainingMs(deadline, now));
    }

    private final Runnable lossCheck = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            // The authority answers with a recheck after a delay, a fire, or neither. It uses the
            // deadline's epoch, the grace and the recheck floor of 5,000 ms.
            ProximitySourceAuthority.SignalLostAction action =
                    authority.nextSignalLostAction(lossEpoch, now, lossGraceMs, SIGNAL_LOST_RECHECK_FLOOR_MS);
            if (action.isRecheck()) {
                main.postDelayed(this, action.delayMs());
            } else if (action.isFire()) {
                onSignalLost(now);
            }
        }
    };

    private void onSignalLost(long now) {
        long wall = System.currentTimeMillis();
        signalLost = true;
        lossAtWall = wall;
        State state = core.currentState();
        boolean nearAtLoss = classifier.isNear();
        int lockRssi = storage.getLockRssi();
        // With no sample ever, the last RSSI is reported as -120.
        int lastRssi = ema != null ? (int) Math.round(ema) : -120;
        // Gone far and weakening is a departure the grace confirms; gone while near is not, unless
        // an earlier near loss, a reacquire and a far sample promoted it.
        boolean departureSignal = weakStartElapsed > 0L || (ema != null && ema <= lockRssi);
        VnextNearGracePromotionPolicy.Decision loss =
                promotion.classifyLoss(!nearAtLoss && departureSignal, nearAtLoss, authority.epoch());
        // A loss while near records whether it looked like a departure, so that a later far sample
        // can promote it.
        if (nearAtLoss) promotion.markGraceExpired(departureSignal, authority.epoch());
        // LOCK_STEP_COUNT steps since the FAR edge mark a departure on foot.
        boolean footDeparture = stepsSinceFar >= AutoLockStateMachine.LOCK_STEP_COUNT;
        // Whether driving is plausible depends on the core's drive latch, the foot departure and
        // the age of the last step.
        boolean drivePlausible = DriveMisfireGuard.drivePlausible(state.driveLatch, footDeparture, lastStepElapsed, now);
        LogManager.log(TAG, "OBS|BLE|SIGNAL_LOST|last=" + lastRssi + "|near=" + nearAtLoss
                + "|confirmed=" + loss.confirmed + "|promoted=" + loss.promoted + "|drive=" + drivePlausible);
        core.dispatch(new Event.BleSignalLost(lastRssi, loss.confirmed, drivePlausible));
        shadow.onBleLost(true, wall);
        bridge.retainEvidenceAfterBleLoss(wall);
        preempt.onLost(loss.confirmed);
        if (loss.confirmed) preempt.noteConfirmedLoss(wall);
        flushSteps(StepFlushPolicy.Reason.BLE_LOST);
        publishState();
    }

    // The GATT link as proximity source, and the hold session

    /** The key session is READY: its link RSSI drives proximity until it goes. */
    private void linkReady() {
        if (!running) return;
        long now = SystemClock.elapsedRealtime();
        authority.onGattReady(now);
        // Each session gets a new trip, but one already tripped stays tripped.
        gattTrip = new GattRssiTrip(gattTrip.tripped());
        holdDepartSinceWall = 0L;
        shadow.onGatt(true, System.currentTimeMillis());
        LogManager.log(TAG, "OBS|BLE|SOURCE|GATT|epoch=" + authority.epoch());
        // The poller reads through the route and feeds onGattRssi with this session's epoch.
        poller.start(authority.epoch(), ble::readRssi, this::onGattRssi);
        // With the signal held, the loss deadline is bound again to the new epoch.
        if (!signalLost) armSignalLoss(now);
    }

    private void linkGone(String reason) {
        // Polling and GATT authority end even after stop. The rest runs only while the service
        // runs.
        poller.stop();
        authority.onGattGone();
        if (!running) return;
        shadow.onGatt(false, System.currentTimeMillis());
        LogManager.log(TAG, "OBS|BLE|SOURCE|ADV|epoch=" + authority.epoch() + "|why=" + reason);
        // An already lost signal needs no new deadline.
        if (signalLost) return;
        // An established link lost with its RSSI already far proves the departure: no grace wait.
        if ("GATT".equals(lastSrc) && LossProofPolicy.isLinkLossError(reason) && LossProofPolicy.lossProofEligible(ema)
                && LinkLossDeparturePolicy.departureProven(LinkLossDeparturePolicy.isEstablishedLinkTimeout(reason),
                ema, storage.getLockRssi())) {
            onSignalLost(SystemClock.elapsedRealtime());
            return;
        }
        // Otherwise the grace runs from the last sample, now under the advertising epoch.
        armSignalLoss(lastSampleElapsed);
    }

    /** Near the car with a key: open a GATT session and hold it (HoldConnectPolicy). */
    private void holdConnect() {
        long wall = System.currentTimeMillis();
        int unlockRssi = storage.getUnlockRssi();
        // An armed pre-emptive unlock connects early enough for its GATT lead.
        int trigger = unlockRssi - preempt.firingOffsetForConnect(unlockRssi, storage.getLockRssi(), gattTrip.tripped());
        // The policy weighs the stored key, the average against the trigger, the audio link, the
        // scan, any running session, and the times since the last attempt and the last
        // advertisement.
        HoldConnectPolicy.Decision d = HoldConnectPolicy.decide(storage.hasBleKey(), ema, trigger, audioBtConnected,
                scanCallback != null, ble.sessionActive(), holdAttemptWall, wall, HOLD_CONNECT_INTERVAL_MS,
                lastAdvWall, BleConnectEconomy.COMMAND_ADV_FRESH_MS, 0L);
        if (d != HoldConnectPolicy.Decision.CONNECT) return;
        // The attempt time is set only on a connect, so the interval counts from real attempts.
        holdAttemptWall = wall;
        LogManager.log(TAG, "OBS|BLE|HOLD|CONNECT|rssi=" + ema + "|trigger=" + trigger);
        ble.startHold();
    }

    /**
     * The hold ends when the car's audio says the driver is in, or when the link RSSI has stayed
     * at or below the lock threshold for GattDistanceHoldPolicy's longest departure hold.
     */
    private void holdRelease() {
        if (!ble.holdActive()) return;
        long wall = System.currentTimeMillis();
        int lockRssi = storage.getLockRssi();
        // With no average, or one above the lock threshold, the departure timer starts over.
        if (ema == null || ema > lockRssi) {
            holdDepartSinceWall = 0L;
        } else if (holdDepartSinceWall == 0L) {
            holdDepartSinceWall = wall;
        }
        HoldReleasePolicy.Decision d = HoldReleasePolicy.decide(true, audioBtConnected, ema, lockRssi,
                holdDepartSinceWall, wall, GattDistanceHoldPolicy.PENDING_DEPARTURE_HOLD_MAX_MS, true,
                lastAdvWall, BleConnectEconomy.COMMAND_ADV_FRESH_MS);
        // Any decision other than HOLD releases, with the decision name as the reason.
        if (d != HoldReleasePolicy.Decision.HOLD) ble.releaseHold(d.name());
    }

    // Sensors

    private final SensorEventListener2 sensorListener = new SensorEventListener2() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            int type = event.sensor.getType();
            if (type == Sensor.TYPE_STEP_DETECTOR) {
                onStep(event.timestamp);
            } else if (type == Sensor.TYPE_PRESSURE) {
                // Only the first value, pressure in hPa, is used.
                onPressure(event.values[0]);
            } else if (type == Sensor.TYPE_ACCELEROMETER) {
                onAcceleration(event.values[0], event.values[1], event.values[2]);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onFlushCompleted(Sensor sensor) {
            // The flush policy may return a log line describing the completed flush.
            String line = stepFlush.onFlushCompleted(System.currentTimeMillis());
            if (line != null) LogManager.log(TAG, line);
        }
    };

    /** Pulls batched steps before a decision that counts them. */
    private void flushSteps(StepFlushPolicy.Reason reason) {
        // Only while the step detector is registered and only when StepFlushPolicy grants the
        // request.
        if (stepListening && stepFlush.request(reason, System.currentTimeMillis())) sensors.flush(sensorListener);
    }

    private void onStep(long eventNanos) {
        long wall = System.currentTimeMillis();
        // The sensor's nanosecond timestamp becomes a wall time, so batched steps keep the time
        // they were taken.
        long stepWall = StepEventClock.eventWallTimeMs(eventNanos, SystemClock.elapsedRealtimeNanos(), wall);
        long ageMs = wall - stepWall;
        // The step's age tells the flush policy whether a pull delivered it.
        stepFlush.onStepDelivered(stepFlush.isPulled(ageMs, wall), ageMs);
        lastStepEventWall = wall;
        lastStepWall = stepWall;
        // Elapsed time of the step, moved back by the same age.
        lastStepElapsed = SystemClock.elapsedRealtime() - ageMs;
        stepsSinceFar++;
        stepTimes.addLast(stepWall);
        // The queue is trimmed to steps within the burst window of this one.
        while (!stepTimes.isEmpty() && stepWall - stepTimes.peekFirst() > LatchClearLockPolicy.BURST_WINDOW_MS) {
            stepTimes.pollFirst();
        }
        int lockRssi = storage.getLockRssi();
        bridge.onStep(stepWall, ema != null && ema <= lockRssi, !signalLost);
        preempt.onStep(stepWall, false);
        // The core gets the steps within the lock window and the count since the FAR edge.
        core.dispatch(new Event.StepDetected(stepsWithin(stepWall, AutoLockStateMachine.LOCK_STEP_WINDOW_MS),
                stepsSinceFar, true));
        // The shadow learns whether the step came while steadily near: signal held, not weakening,
        // and above the lock threshold.
        shadow.onStep(!signalLost && weakStartElapsed == 0L && ema != null && ema > lockRssi, stepWall);
    }

    private int stepsWithin(long wall, long windowMs) {
        int n = 0;
        // Counts steps at most windowMs older than wall. For example, steps at 0, 500 and 1,200
        // ms, with wall 1,500 and window 1,000, count two.
        for (long t : stepTimes) if (wall - t <= windowMs) n++;
        return n;
    }

    /** A step sensor silent for long after it had worked is registered again. */
    private final Runnable stepHealth = new Runnable() {
        @Override
        public void run() {
            long wall = System.currentTimeMillis();
            if (stepListening && StepSensorHealthPolicy.shouldReregister(stepRegisteredWall, lastStepEventWall,
                    lastStepReregisterWall, wall)) {
                LogManager.log(TAG, "OBS|STEP|REREGISTER");
                lastStepReregisterWall = wall;
                // Unregister, then register again. Both calls go through listen so the flag
                // matches the outcome.
                stepListening = listen(Sensor.TYPE_STEP_DETECTOR, false, true);
                stepListening = listen(Sensor.TYPE_STEP_DETECTOR, true, false);
                stepRegisteredWall = wall;
            }
            // Repeats every MIN_GAP_MS, whether or not it re-registered.
            main.postDelayed(this, StepSensorHealthPolicy.MIN_GAP_MS);
        }
    };

    private void onPressure(float hPa) {
        long now = SystemClock.elapsedRealtime();
        // The tracker gets each sample with the time since the audio-off edge.
        baro.onSample(now, hPa, now - audioOffElapsed);
        if (baro.rateHit(now) || baro.deltaHit()) {
            // Stairs or a lift after leaving the car: the phone moves away on foot.
            LogManager.log(TAG, "OBS|BARO|DEPARTURE");
            lastMotionWall = System.currentTimeMillis();
            preempt.onDeparted("BARO");
            // One departure is enough, so the barometer stops after a hit.
            baroListening = listen(Sensor.TYPE_PRESSURE, false, baroListening);
        } else if (now - audioOffElapsed > BARO_WATCH_MS) {
            baroListening = listen(Sensor.TYPE_PRESSURE, false, baroListening);
        }
    }

    private void onAcceleration(float x, float y, float z) {
        // True only on the sample that completes a shake.
        if (!shake.onSample(System.currentTimeMillis(), x, y, z)) return;
        LogManager.log(TAG, "OBS|SHAKE|LOCK|peak=" + shake.lastPeakMagnitude());
        // The buzz tells the shake was taken, before the lock goes out.
        ControlResultFeedback.vibrateSuccess(this, true);
        // The shake enters the core as a lock tap, the same as the notification button.
        core.dispatch(new Event.NotificationActionTapped(Event.TapAction.LOCK));
    }

    // The car's audio Bluetooth

    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Bluetooth turned on or off: the settings pass restarts or stops the scan.
                applyAutomationSettings();
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) return;
            // getName throws SecurityException when the app lacks the Bluetooth connect
            // permission. The name then stays null for the match.
            String name = null;
            try {
                name = device.getName();
            } catch (SecurityException ignored) {
            }
            AudioBtMatcher.Match match = AudioBtMatcher.match(device.getAddress(), name,
                    storage.getAudioBtMac(), storage.getAudioBtName());
            // Links to other devices are ignored.
            if (!match.matches()) return;
            boolean connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(action);
            LogManager.log(TAG, "OBS|AUDIO_BT|" + (connected ? "ON" : "OFF") + "|by=" + match.kind);
            onAudioBt(connected);
        }
    };

    private void onAudioBt(boolean connected) {
        // Repeated broadcasts of the same state change nothing.
        if (connected == audioBtConnected) return;
        audioBtConnected = connected;
        long wall = System.currentTimeMillis();
        core.dispatch(connected ? new Event.AudioBtConnected() : new Event.AudioBtDisconnected());
        shadow.onAudioBt(connected, wall);
        if (connected) {
            promotion.onAudioBtConnected();
            preempt.onRide("AUDIO_BT");
            // Audio on ends the barometer watch and drops any pending off-check.
            baroListening = listen(Sensor.TYPE_PRESSURE, false, baroListening);
            audioOffVerify.onInvalidated();
            main.removeCallbacks(audioOffDue);
            // Connecting without an unlock this episode may post the unlock-missed notice.
            unlockMissNotice(wall);
            lastAudioConnectWall = wall;
        } else {
            audioOffElapsed = SystemClock.elapsedRealtime();
            baro.reset();
            // Audio off starts a barometer watch for a departure on foot.
            baroListening = listen(Sensor.TYPE_PRESSURE, running && storage.isServiceEnabled(), baroListening);
            flushSteps(StepFlushPolicy.Reason.AUDIO_BT_OFF);
            verifyDeferrals = 0;
            verifyRetries = 0;
            // The first climate check runs after BUSY_DEFER_MS.
            scheduleAudioOffVerify(AUDIO_OFF_VERIFY_DELAY_MS);
        }
        publishState();
    }

    /** Whether the climate was left on is read again a little after the audio-off edge. */
    private void scheduleAudioOffVerify(long delayMs) {
        // Marks a fresh check pending, then replaces any queued one.
        audioOffVerify.onScheduleFresh();
        main.removeCallbacks(audioOffDue);
        main.postDelayed(audioOffDue, delayMs);
    }

    private final Runnable audioOffDue = this::audioOffVerifyDue;

    private void audioOffVerifyDue() {
        // Nothing to do if the check was invalidated or has already finished.
        if (!audioOffVerify.pending()) return;
        State state = core.currentState();
        // A user door command in flight is told apart from an automatic one or an imminent
        // departure lock, since the policy treats them differently.
        boolean userCommand = state.cmdInFlight && state.cmdInFlightOrigin == Command.DoorOrigin.USER;
        boolean autoCommand = AudioBtOffVerifyPolicy.departureLockImminent(state)
                || (state.cmdInFlight && !userCommand);
        AudioBtOffVerifyPolicy.Action action = AudioBtOffVerifyPolicy.onDue(userCommand, autoCommand,
                autoFetchInFlight, false, verifyDeferrals);
        LogManager.log(TAG, "OBS|AUDIO_OFF_VERIFY|" + action);
        // DEFER tries again after BUSY_DEFER_MS. The deferral count lets the policy give up.
        if (action == AudioBtOffVerifyPolicy.Action.DEFER) {
            verifyDeferrals++;
            main.postDelayed(audioOffDue, AudioBtOffVerifyPolicy.BUSY_DEFER_MS);
            return;
        }
        if (action == AudioBtOffVerifyPolicy.Action.GIVE_UP_UNKNOWN) {
            audioOffVerifyGaveUp();
            return;
        }
        // Each fetch gets a new owner number. Replies from older fetches fail tryBeginCommit or
        // onFetchSettled and are dropped.
        long owner = ++verifyOwner;
        audioOffVerify.onFetchStart(System.currentTimeMillis(), owner);
        fetchStatus(status -> {
            if (!audioOffVerify.tryBeginCommit(owner)) return;
            applyStatus(status);
            // A climate the car reports differently from the core's belief changed without the app.
            if (status != null && status.hasClimateInfo() && status.isClimateOn() != core.currentState().climateOn) {
                core.dispatch(new Event.ManualClimateObserved(status.isClimateOn()));
            }
        }, why -> {
            if (!audioOffVerify.onFetchSettled(owner)) return;
            // verifyRetries counts failures, and the policy picks a retry after FAILURE_RETRY_MS
            // or giving up.
            if (AudioBtOffVerifyPolicy.onFailure(verifyRetries++) == AudioBtOffVerifyPolicy.Action.RETRY) {
                scheduleAudioOffVerify(AudioBtOffVerifyPolicy.FAILURE_RETRY_MS);
            } else {
                audioOffVerifyGaveUp();
            }
        });
    }

    private void audioOffVerifyGaveUp() {
        audioOffVerify.onGiveUp();
        // After giving up, one recovery check may run later if no door chain is busy and the audio
        // is still off.
        main.postDelayed(() -> {
            if (audioOffVerify.onRecoveryTimerDue(lockCmdInFlight, !audioBtConnected)) {
                scheduleAudioOffVerify(0L);
            }
        }, AudioBtOffVerifyPolicy.GIVEUP_RECOVERY_DELAY_MS);
    }

    /** A command that preempted the audio-off check gives it one more turn when it ends. */
    private void commandEnded() {
        // Called from every door and climate result. Trunk results do not call it.
        if (audioOffVerify.onTerminal(lockCmdInFlight, !audioBtConnected)) {
            scheduleAudioOffVerify(AUDIO_OFF_VERIFY_DELAY_MS);
        }
    }

    // Core transitions seen by the service

    private void observeTransition(Event event, State before, State after, List<Command> commands, long nowMs) {
        // Each transition may shorten the loss grace for the new state.
        shortenSignalLoss(after);
        // The lock dwell put off again and again tells the user why the car is not locked yet.
        if (DepartureDelayNoticePolicy.isExtension(event, before, after)) {
            // Each extension is counted. The notice goes up once the policy allows it and stays
            // until the lock is no longer pending.
            delayExtensions++;
            if (DepartureDelayNoticePolicy.shouldNotify(delayExtensions, delayNoticePending)) {
                delayNoticePending = true;
                notice(AudioBtMatcher.departureDelayNotificationId(NOTIF_BASE_ID),
                        NotificationUxPolicy.controlProgressChannelId(), "자동 잠금을 기다리는 중",
                        "차에서 멀어진 것이 아직 확실하지 않아 잠금을 미루고 있어요.",
                        NotificationUxPolicy.Delivery.TRANSIENT_STATUS);
            }
        }
        // Leaving the pending lock resets the count and withdraws the waiting notice.
        if (!after.lockConfirmPending) {
            delayExtensions = 0;
            if (delayNoticePending) {
                delayNoticePending = false;
                cancelNotice(AudioBtMatcher.departureDelayNotificationId(NOTIF_BASE_ID));
            }
        }
        refusalNotice(event, after, commands, nowMs);
        String cancel = EnginePromptPolicy.postContextCancelReason(before, after);
        // A change that ends the prompt's context withdraws it and bumps the generation, so queued
        // posts are dropped.
        if (cancel != null && (promptArmed || promptVisible)) {
            LogManager.log(TAG, "OBS|ENGINE_PROMPT|CANCEL|why=" + cancel);
            promptArmed = false;
            promptVisible = false;
            promptGeneration++;
            cancelNotice(AudioBtMatcher.engineOffPromptNotificationId(NOTIF_BASE_ID));
        } else if (promptArmed && !promptVisible) {
            long token = promptGeneration;
            main.post(() -> postPromptIfDue(token));
        }
    }

    /** A departure the core would not lock for, because of driving or the car's audio, is told once a while. */
    private void refusalNotice(Event event, State after, List<Command> commands, long nowMs) {
        // Only departure events count: a signal loss or a FAR proximity change.
        boolean departure = event instanceof Event.BleSignalLost || (event instanceof Event.ProximityChanged
                && ((Event.ProximityChanged) event).proximity == Event.Proximity.FAR);
        // No notice unless auto-lock is on, the car was unlocked and not yet locked this episode,
        // no lock is pending, and this transition issued no lock.
        if (!departure || !after.autoLockOnDeparture || !after.unlockedThisEpisode || after.lockedThisEpisode
                || after.lockConfirmPending || commands.contains(new Command.Lock())) {
            return;
        }
        // The audio link wins over driving as the reason. With neither, no notice is posted.
        String why = after.audioBtConnected ? "AUDIO_BT" : after.driveVetoActive(nowMs) ? "DRIVING" : null;
        if (why == null || denyThrottle.onDenied("DEPARTURE", why, nowMs) == FastDenyThrottle.SUPPRESSED) return;
        notice(AudioBtMatcher.departureLockMissNotificationId(NOTIF_BASE_ID),
                NotificationUxPolicy.criticalAlertChannelId(), "자동으로 잠그지 않았어요",
                "AUDIO_BT".equals(why) ? "차 블루투스 오디오가 연결돼 있어 차 안에 있는 것으로 봤어요."
                        : "차가 움직이는 중이라 잠그지 않았어요.",
                NotificationUxPolicy.Delivery.TRANSIENT_ALERT);
    }

    /** Doors all closed again after an opening held the lock: lock if the owner is long gone on foot. */
    private void recoveryLock(VehicleStatus status, long nowMs) {
        if (!running) return;
        State state = core.currentState();
        long wall = System.currentTimeMillis();
        // Time out of range is zero while the signal is held.
        LatchClearLockPolicy.Decision d = LatchClearLockPolicy.decide(signalLost ? wall - lossAtWall : 0L,
                stepsSinceFar, stepsWithin(wall, LatchClearLockPolicy.BURST_WINDOW_MS),
                classifier.isNear() && !signalLost, state.lockBelief == State.LockBelief.UNLOCKED,
                state.lockedThisEpisode,
                // A status without a speed counts as moving: only a known standstill allows this lock.
                state.driveVetoActive(nowMs) || VnextMotionTruthPolicy.blocksAutomaticLock(status),
                audioBtConnected, recoveryLockSent);
        LogManager.log(TAG, "OBS|RECOVERY_LOCK|" + d);
        // Even a FIRE is skipped while a door chain runs or auto-lock is off.
        if (d != LatchClearLockPolicy.Decision.FIRE || lockCmdInFlight || !state.autoLockOnDeparture) return;
        recoveryLockSent = true;
        // Outside the core's dwell: its result reaches the core as a lock observation (generation 0).
        sendDoor(false, 0L, Command.DoorOrigin.SYSTEM);
    }

    // Notices

    private void notifyKind(Command.NotifyKind kind) {
        switch (kind) {
            case ENGINE_OFF_PROMPT:
                armPrompt();
                break;
            case REMINDER:
                // A reminder about the climate the core started itself may be suppressed.
                if (SelfAcPromptPolicy.shouldSuppressReminder(selfAcMarkElapsed, promptVisible,
                        SystemClock.elapsedRealtime())) {
                    LogManager.log(TAG, "OBS|ENGINE_PROMPT|REMINDER_SUPPRESSED|why=self-ac");
                    break;
                }
                promptVisible = true;
                postPrompt("차가 아직 켜져 있어요", "시동이나 에어컨이 계속 켜져 있어요. 꺼 드릴까요?");
                break;
            case OPEN_WARNING:
                // Both warnings use the failure result slot, so they replace a failure result
                // notice and a later failure replaces them.
                notice(NOTIF_BASE_ID + NotificationUxPolicy.failureOffset(Build.VERSION.SDK_INT < 24),
                        NotificationUxPolicy.criticalAlertChannelId(), "문이 열려 있어 잠기지 않았어요",
                        "문이나 트렁크가 열려 있어 자동 잠금을 멈췄어요. 닫은 뒤 직접 잠가 주세요.",
                        NotificationUxPolicy.lockFailureDelivery());
                break;
            case UNCONFIRMED:
                notice(NOTIF_BASE_ID + NotificationUxPolicy.failureOffset(Build.VERSION.SDK_INT < 24),
                        NotificationUxPolicy.criticalAlertChannelId(), "잠금을 확인하지 못했어요",
                        "잠금 명령은 보냈지만 차가 잠겼는지 확인되지 않았어요. 차 상태를 확인해 주세요.",
                        NotificationUxPolicy.unverifiedDelivery());
                break;
            case SUCCESS:
            default:
                // Successes are posted with the command result.
                break;
        }
    }

    /** The prompt is armed with the departure lock and posted once that lock is confirmed. */
    private void armPrompt() {
        State state = core.currentState();
        // A new generation invalidates posts queued for an earlier arm.
        promptGeneration++;
        promptArmed = true;
        promptArmedGeneration = promptGeneration;
        // The prompt is tied to the lock in flight, or to the current command epoch when no lock
        // is in flight.
        promptLockGeneration = state.cmdInFlight && state.cmdInFlightDir == State.CmdDir.LOCK
                ? state.cmdInFlightGeneration : state.commandEpoch;
        long token = promptGeneration;
        // Posted, so the check runs after this call returns.
        main.post(() -> postPromptIfDue(token));
    }

    private void postPromptIfDue(long token) {
        State state = core.currentState();
        if (!promptArmed || !EnginePromptPolicy.isPostAllowed(token, promptGeneration, state)) return;
        // Locked, with no lock command still in flight, counts as confirmed.
        boolean lockConfirmed = state.lockBelief == State.LockBelief.LOCKED
                && !(state.cmdInFlight && state.cmdInFlightDir == State.CmdDir.LOCK);
        String block = VnextLeftRunningPromptPolicy.blockReason(promptArmed,
                VnextLeftRunningPromptPolicy.latchPostsAfterVerify(promptLockGeneration, promptArmedGeneration, token),
                lockConfirmed, promptVisible);
        if (block != null) {
            LogManager.log(TAG, "OBS|ENGINE_PROMPT|HOLD|why=" + block);
            return;
        }
        // Posting clears armed, so each arm shows the prompt at most once.
        promptArmed = false;
        promptVisible = true;
        postPrompt("차가 켜진 채로 멀어졌어요", "시동이나 에어컨이 켜져 있어요. 꺼 드릴까요?");
    }

    private void postPrompt(String title, String body) {
        NotificationCompat.Action engineOff = new NotificationCompat.Action(0, "시동 끄기",
                serviceIntent(ACTION_ENGINE_OFF, 306));
        NotificationCompat.Action acOff = new NotificationCompat.Action(0, "에어컨 끄기",
                serviceIntent(ACTION_AC_OFF, 307));
        // A prompt about a climate the app started itself goes away on its own.
        long timeoutMs = SelfAcPromptPolicy.shouldAutoDismiss(selfAcMarkElapsed, true, SystemClock.elapsedRealtime())
                ? SelfAcPromptPolicy.PROMPT_DISMISS_MS : 0L;
        notice(AudioBtMatcher.engineOffPromptNotificationId(NOTIF_BASE_ID), NotificationUxPolicy.enginePromptChannelId(),
                title, body, NotificationUxPolicy.engineOffPromptDelivery(), timeoutMs, engineOff, acOff);
    }

    /** The driver is in the car without an automatic unlock this episode: the unlock was missed. */
    private void unlockMissNotice(long wall) {
        State state = core.currentState();
        if (state.unlockedThisEpisode) return;
        // Unknown times are passed as -1. The policy weighs the setting, the last unlock, the
        // uptime and the previous audio connect.
        boolean armed = UnlockMissNoticePolicy.shouldArm(state.autoUnlockOnApproach, lastUnlockWall > 0L,
                lastUnlockWall > 0L ? wall - lastUnlockWall : -1L, wall - serviceStartWall,
                lastAudioConnectWall > 0L ? wall - lastAudioConnectWall : -1L);
        if (!UnlockMissNoticePolicy.shouldNotify(armed, unlockMissNotified, lockCmdInFlight)) return;
        unlockMissNotified = true;
        notice(AudioBtMatcher.unlockMissNoticeNotificationId(NOTIF_BASE_ID),
                NotificationUxPolicy.criticalAlertChannelId(), "자동 문열림이 되지 않았어요",
                "차에 다가갈 때 문이 자동으로 열리지 않았어요. 블루투스 연결과 임계값을 확인해 주세요.",
                NotificationUxPolicy.Delivery.TRANSIENT_ALERT);
    }

    private void schedulePauseReminder() {
        main.removeCallbacks(pauseReminder);
        long now = System.currentTimeMillis();
        // A reminder is scheduled only for a pause it applies to. The delay is what remains of the
        // hour since the pause.
        if (MasterPauseReminderPolicy.decide(!pauseReminderShown, storage.isMasterPaused(), pausedAtWall, now,
                PAUSE_REMINDER_MS) != MasterPauseReminderPolicy.Decision.NONE) {
            main.postDelayed(pauseReminder, MasterPauseReminderPolicy.remainingMs(pausedAtWall, now, PAUSE_REMINDER_MS));
        }
    }

    private final Runnable pauseReminder = new Runnable() {
        @Override
        public void run() {
            MasterPauseReminderPolicy.Decision d = MasterPauseReminderPolicy.decide(!pauseReminderShown,
                    storage.isMasterPaused(), pausedAtWall, System.currentTimeMillis(), PAUSE_REMINDER_MS);
            // SCHEDULE means it ran early, so it is posted again for the remainder.
            if (d == MasterPauseReminderPolicy.Decision.SCHEDULE) {
                schedulePauseReminder();
            } else if (d == MasterPauseReminderPolicy.Decision.FIRE_NOW) {
                pauseReminderShown = true;
                notice(NOTIF_BASE_ID + PAUSE_REMINDER_OFFSET, NotificationUxPolicy.criticalAlertChannelId(),
                        "자동 잠금이 일시정지돼 있어요", "일시정지한 지 한 시간이 지났어요. 다시 켜려면 재개를 눌러 주세요.",
                        NotificationUxPolicy.Delivery.TRANSIENT_ALERT);
            }
        }
    };

    /**
     * A plain notice has no timeout and no actions.
     */
    private void notice(int id, String channel, String title, String body, NotificationUxPolicy.Delivery delivery) {
        notice(id, channel, title, body, delivery, 0L);
    }

    private void notice(int id, String channel, String title, String body, NotificationUxPolicy.Delivery delivery,
                        long timeoutMs, NotificationCompat.Action... actions) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The delivery kind sets auto-cancel, ongoing and heads-up priority.
            NotificationCompat.Builder b = textNotice(channel, title, body)
                    .setAutoCancel(NotificationUxPolicy.autoCancel(delivery))
                    .setOngoing(NotificationUxPolicy.ongoing(delivery))
                    .setPriority(NotificationUxPolicy.headsUp(delivery)
                            ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
            if (timeoutMs > 0L) b.setTimeoutAfter(timeoutMs);
            for (NotificationCompat.Action a : actions) b.addAction(a);
            // The same id replaces the previous notice of that kind.
            nm.notify(id, b.build());
            LogManager.log(TAG, "OBS|NOTICE|id=" + id + "|" + title);
        } catch (Throwable t) {
            LogManager.log(TAG, "OBS|NOTICE|FAILED|" + t);
        }
    }

    /** A text notice that opens the app when tapped. */
    private NotificationCompat.Builder textNotice(String channel, String title, String body) {
        return new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_notif_status)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(PendingIntent.getActivity(this, 305, new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private void cancelNotice(int id) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(id);
    }

    private PendingIntent serviceIntent(String action, int requestCode) {
        return serviceIntent(new Intent(this, AutoLockForegroundService.class).setAction(action), requestCode);
    }

    private PendingIntent serviceIntent(Intent intent, int requestCode) {
        // Every start built here is tagged with the source "notification".
        intent.putExtra(EXTRA_SOURCE, "notification");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // On API 26+ a foreground-service PendingIntent lets a background tap start the service.
        // onStartCommand then calls startForeground.
        return Build.VERSION.SDK_INT >= 26
                ? PendingIntent.getForegroundService(this, requestCode, intent, flags)
                : PendingIntent.getService(this, requestCode, intent, flags);
    }

    // ── In-app broadcasts ────────────────────────────────────────────────────

    private final BroadcastReceiver appReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (ACTION_REFRESH_NOTIF.equals(action)) {
                // A refresh may carry a climate state to adopt before redrawing.
                if (intent.hasExtra("ac_on")) adoptClimate(intent.getBooleanExtra("ac_on", false));
                updateNotification();
            } else if (ACTION_REFRESH_SETTINGS.equals(action)) {
                reloadSettings();
            } else if (ACTION_LOCK_READ_OBSERVED.equals(action)) {
                boolean locked = intent.getBooleanExtra("lock_read_locked", false);
                LogManager.log(TAG, "OBS|LOCK_READ|locked=" + locked
                        + "|atMs=" + intent.getLongExtra("lock_read_at_ms", 0L));
                // A lock read alone: no speed, no door and no climate facts come with it.
                core.dispatch(new Event.VehicleStatusObserved(locked ? Event.LOCK_LOCKED : Event.LOCK_UNLOCKED,
                        -1, 0.0, false, sLastKnownClimate, false));
                updateNotification();
            } else if (ACTION_MANUAL_LOCK_OBSERVED.equals(action)) {
                core.dispatch(new Event.ManualLockObserved(intent.getBooleanExtra("manual_locked", false)));
            } else if (ACTION_MANUAL_AC_OBSERVED.equals(action)) {
                boolean on = intent.getBooleanExtra("manual_ac_on", false);
                core.dispatch(new Event.ManualClimateObserved(on));
                adoptClimate(on);
                // A manual climate change schedules the session readback, with the sender's
                // session length or 15 minutes by default.
                scheduleClimateSessionReadback(on, intent.getLongExtra("manual_ac_session_ms",
                        MANUAL_AC_SESSION_MINUTES * 60_000L));
                updateNotification();
            }
        }
    };

    private void adoptClimate(boolean on) {
        // Only the climate widgets are refreshed, not the door or trunk ones.
        believeClimate(on);
        AcToggleWidgetProvider.refresh(this);
        RowWidgetProvider.refresh(this);
    }

    /** The mirror and the widgets' belief take a known climate state. */
    private void believeClimate(boolean on) {
        sLastKnownClimate = on;
        storage.setUiClimateBelief(on);
        // A known state also clears the confirmed-unknown mark set when the car gave no climate
        // data.
        storage.setUiClimateUnknownConfirmed(false);
    }

    // ── Control password and logout ──────────────────────────────────────────

    /**
     * Once a day, a signed-in identity whose control password is not yet classified is probed with
     * a climate-off. It is sent only while the climate is known off, so that it changes nothing.
     */
    private void probeControlPassword() {
        long askedAt = System.currentTimeMillis();
        String identity = signedInIdentity();
        // The guard checks monitoring, the identity already classified, BLE session or
        // re-authentication, the VIN and whether this instance started. There is also one probe
        // per day.
        if (!ControlPasswordGuard.shouldProbe(storage.isServiceEnabled(), probeClassifiedIdentity, identity,
                ble.sessionActive(), ble.reauthing(), commandVin() == null, probeStarted)
                || ControlPasswordGuard.probeSpentToday(storage, askedAt)) {
            return;
        }
        probeStarted = true;
        fetchStatus(status -> {
            long now = System.currentTimeMillis();
            // Off means a climate field that is present and false. Anything else is not off.
            boolean off = status != null && status.hasClimateInfo() && !status.isClimateOn();
            BydVehicleService svc = client();
            String vin = commandVin();
            if (svc == null || vin == null
                    || !ControlPasswordGuard.climateKnownOff(commandInFlight(), off ? askedAt : 0L, now)) {
                LogManager.log(TAG, "OBS|CONTROL_PWD|PROBE_SKIP|climateOff=" + off
                        + "|busy=" + storage.getUiBusyKinds());
                return;
            }
            // The day's attempt is recorded before sending, so a failing send still uses it up.
            ControlPasswordGuard.markProbeAttempt(storage, now);
            LogManager.log(TAG, "OBS|CONTROL_PWD|PROBE|SEND");
            svc.stopClimate(vin, controlSecret(), onMain((ok, reason) -> {
                ControlPasswordGuard.Verdict verdict = ControlPasswordGuard.classify(ok, reason);
                LogManager.log(TAG, "OBS|CONTROL_PWD|PROBE|verdict=" + verdict);
                // The identity is recorded as classified, whatever the verdict.
                probeClassifiedIdentity = identity;
                // A rejection counts only for the identity still signed in.
                if (ControlPasswordGuard.resultMayLockOut(verdict == ControlPasswordGuard.Verdict.CONFIRMED,
                        identity, signedInIdentity())) {
                    credentialLockout(reason);
                }
            }));
        }, why -> LogManager.log(TAG, "OBS|CONTROL_PWD|PROBE_SKIP|why=" + why));
    }

    /** The account the stored sign-in recovers; null when signed out. */
    private String signedInIdentity() {
        return storage.hasCredentials() ? storage.getUsername() : null;
    }

    /** A rejected control password (5011/5005) signs out and shows the lockout screen. */
    private boolean credentialLockout(String reason) {
        ControlPasswordGuard.Verdict verdict = ControlPasswordGuard.classify(false, reason);
        // Only rejections count. Other failures return false, and the caller posts its usual
        // result.
        if (!ControlPasswordGuard.rejects(verdict)) return false;
        // A second rejection in flight finds the sign-in gone and does not show the mask again.
        boolean signedIn = storage.hasCredentials();
        int code = ControlPasswordGuard.code(verdict);
        // The mask shows only if the lockout went through and the policy allows it for this code
        // and sign-in state.
        if (LogoutFlow.performCredentialLockout(this, storage, code, reason)
                && ControlPasswordGuard.showMask(code, signedIn)) {
            startActivity(new Intent(this, CredentialLockoutActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        // True for any rejection, even when no screen is shown, so callers skip their own notice.
        return true;
    }

    /** The session is gone: no more commands, alarms or notification. */
    private void logout() {
        LogManager.log(TAG, "OBS|SVC|LOGOUT");
        // The core stops taking events before the automation is torn down.
        core.setDispatchEnabled(false);
        stopAutomation();
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(periodicStatusIntent());
        } catch (Throwable ignored) {
        }
        lastApiCallResult = null;
        lastApiCallTime = 0L;
        // Set false before stopping, so updateNotification does not post the ongoing notice again.
        running = false;
        publishState();
        // The ongoing notification is removed together with the foreground state before stopSelf.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** A command started while monitoring is off ends the service once nothing is busy. */
    private void stopIfUnwanted() {
        // Monitoring enabled, a door chain, or any busy kind keeps the service running.
        if (storage.isServiceEnabled() || commandInFlight()) return;
        running = false;
        publishState();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    // ── Busy state, widgets, snapshot ────────────────────────────────────────

    /** A door chain, or any command the widgets show as busy, is under way. */
    private boolean commandInFlight() {
        String busy = storage.getUiBusyKinds();
        // A null or empty busy list means nothing is busy.
        return lockCmdInFlight || (busy != null && !busy.isEmpty());
    }

    private void setBusy(String kind, boolean busy) {
        // Storage first, since the broadcast, the widgets and the notification all read the flags
        // from it.
        storage.setUiBusy(kind, busy);
        sendCmdUi(this, storage);
        refreshAllWidgets(this);
        updateNotification();
    }

    private static void sendCmdUi(Context ctx, StorageManager storage) {
        // "busy" carries the door chain flag, not each busy kind. The trunk flag is sent on its
        // own.
        ctx.sendBroadcast(new Intent(ACTION_CMD_UI).setPackage(ctx.getPackageName())
                .putExtra("busy", lockCmdInFlight)
                .putExtra("trunk", storage.isUiBusy("TRUNK")));
    }

    private static void refreshDoorWidgets(Context ctx) {
        LockWidgetProvider.refresh(ctx);
        UnlockWidgetProvider.refresh(ctx);
        RowWidgetProvider.refresh(ctx);
    }

    private static void refreshAllWidgets(Context ctx) {
        refreshDoorWidgets(ctx);
        AcToggleWidgetProvider.refresh(ctx);
        TrunkToggleWidgetProvider.refresh(ctx);
        PauseWidgetProvider.refresh(ctx);
    }

    private void recordResult(String text, long atMs) {
        // Each result updates the home-screen snapshot straight away.
        lastApiCallResult = text;
        lastApiCallTime = atMs;
        publishState();
    }

    private void publishState() {
        String model = storage.getCarModel();
        // Held RSSI near the car is shown only while fresh; far samples until the signal is lost.
        boolean near = classifier.isNear();
        boolean showRssi = lastRaw != null && !signalLost
                && (!near || ApproachRssiObservability.observable(true, lastSampleWall, System.currentTimeMillis()));
        // An empty car model is shown as unknown.
        ServiceStateSnapshot s = new ServiceStateSnapshot(running, model.isEmpty() ? null : model,
                showRssi ? lastRaw : null, showRssi ? ema : null,
                classifier.isInitialized() ? (near ? "NEAR" : "FAR") : null,
                lastApiCallResult, lastApiCallTime);
        sCurrent = s;
        // A failing listener is logged, and the rest still get the snapshot.
        for (StateListener l : LISTENERS) {
            try {
                l.onStateUpdated(s);
            } catch (Throwable t) {
                LogManager.log(TAG, "OBS|SVC|LISTENER_FAILED|" + t);
            }
        }
    }

    /** The process's cloud client; after a process restart it is rebuilt from the stored sign-in. */
    private BydVehicleService client() {
        // Called before every use. A null client is treated by callers as not signed in.
        BydServiceHolder.restore(storage);
        return BydServiceHolder.getInstance();
    }

    /** The PIN typed at sign-in, else the watch key's control password (VehicleKeyResolver's order). */
    private String controlSecret() {
        // Climate, trunk and the probe use this single secret. Door commands use the REST ladder
        // instead.
        return storage.resolveDoorCredentialMode() == VehicleKeyResolver.DoorCredentialMode.WATCH_CONTROL_PWD
                ? storage.getWatchControlPwd() : storage.getPin();
    }

    private String commandVin() {
        String vin = storage.resolveCommandVin();
        // A blank VIN counts as none, and callers then fail with the sign-in message.
        return vin == null || vin.trim().isEmpty() ? null : vin.trim();
    }

    /** A command's result on the main thread: true only for a TRUE result; the reason only on an error. */
    private BydApiCallback<Boolean> onMain(BiConsumer<Boolean, String> done) {
        return new BydApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // A null or FALSE result counts as a failure with a null reason.
                main.post(() -> done.accept(Boolean.TRUE.equals(result), null));
            }

            @Override
            public void onError(String errorMessage, Exception exception) {
                main.post(() -> done.accept(false, reasonOf(errorMessage, exception)));
            }
        };
    }

    private static String reasonOf(String errorMessage, Exception exception) {
        // The error message wins. Otherwise the exception's message is used, which becomes the
        // text "null" when it has none.
        if (errorMessage != null) return errorMessage;
        return exception != null ? String.valueOf(exception.getMessage()) : null;
    }

    /** A request that never reached the car failed before sending. */
    private static Event.FailurePhase phaseOf(String reason) {
        return BleConnectEconomy.restDidNotReachVehicle(reason)
                ? Event.FailurePhase.PRE_SEND : Event.FailurePhase.POST_SEND;
    }

    // ── Notifications ────────────────────────────────────────────────────────

    private void ensureForegroundChannel() {
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The ongoing panel uses low importance, so its updates make no sound. Result channels
        // come from ControlResultFeedback.ensureChannels.
        ensureChannel(nm, NotificationUxPolicy.foregroundChannelId(), "차량 제어 패널", NotificationManager.IMPORTANCE_LOW);
        // The automation's prompts and warnings.
        ensureChannel(nm, NotificationUxPolicy.enginePromptChannelId(), "시동·에어컨 끄기 안내",
                NotificationManager.IMPORTANCE_HIGH);
        ensureChannel(nm, NotificationUxPolicy.criticalAlertChannelId(), "자동 잠금 경고",
                NotificationManager.IMPORTANCE_HIGH);
    }

    /** An existing channel keeps the settings it was created with. */
    private static void ensureChannel(NotificationManager nm, String id, String name, int importance) {
        if (nm.getNotificationChannel(id) == null) {
            nm.createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }

    private Notification buildNotification() {
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_control);
        rv.setTextViewText(R.id.notif_status_line, statusLine());
        // The icon shows whether the last command went over BLE or the network.
        rv.setImageViewResource(R.id.notif_source_icon,
                sRecentControlViaBle ? R.drawable.ic_notif_ble : R.drawable.ic_notif_wifi);
        String busy = storage.getUiBusyKinds();
        // Each button swaps its icon for a spinner while its kind is busy. Request codes 301–304
        // keep the four PendingIntents apart.
        bindButton(rv, R.id.btn_unlock, R.id.ic_notif_unlock, R.id.pb_notif_unlock,
                StorageManager.busyContains(busy, "UNLOCK"), ACTION_WIDGET_UNLOCK, 301);
        bindButton(rv, R.id.btn_lock, R.id.ic_notif_lock, R.id.pb_notif_lock,
                StorageManager.busyContains(busy, "LOCK"), ACTION_WIDGET_LOCK, 302);
        bindButton(rv, R.id.btn_ac, R.id.ic_notif_ac, R.id.pb_notif_ac,
                StorageManager.busyContains(busy, "AC"), ACTION_WIDGET_AC_TOGGLE, 303);
        bindButton(rv, R.id.btn_trunk, R.id.ic_notif_trunk, R.id.pb_notif_trunk,
                StorageManager.busyContains(busy, "TRUNK"), ACTION_TRUNK_TOGGLE, 304);
        Boolean acOn = storage.getUiClimateBelief();
        // The AC icon is tinted from the stored belief.
        rv.setInt(R.id.ic_notif_ac, "setColorFilter", ContextCompat.getColor(this,
                NotificationAcActionPolicy.tint(acOn) == NotificationAcActionPolicy.Tint.ON
                        ? R.color.byd_ok : R.color.byd_t3));
        rv.setContentDescription(R.id.btn_ac, NotificationAcActionPolicy.label(acOn));
        PendingIntent open = PendingIntent.getActivity(this, 300, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setOnlyAlertOnce keeps the frequent rebuilds silent.
        return new NotificationCompat.Builder(this, NotificationUxPolicy.foregroundChannelId())
                .setSmallIcon(R.drawable.ic_notif_status)
                .setCustomContentView(rv)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setGroup(NotificationUxPolicy.foregroundGroupKey())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    private void bindButton(RemoteViews rv, int button, int icon, int spinner, boolean busy,
                            String action, int requestCode) {
        rv.setViewVisibility(icon, busy ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(spinner, busy ? View.VISIBLE : View.GONE);
        rv.setOnClickPendingIntent(button, serviceIntent(action, requestCode));
    }

    private String statusLine() {
        VehicleStatus.LockState lock = sLastKnownLock;
        // LOCKED and UNLOCKED become true and false. Anything else is unknown.
        Boolean locked = lock == VehicleStatus.LockState.LOCKED ? Boolean.TRUE
                : lock == VehicleStatus.LockState.UNLOCKED ? Boolean.FALSE : null;
        NotificationStatusPolicy.Display d =
                NotificationStatusPolicy.resolve(locked, sLastKnownStatusMs, System.currentTimeMillis());
        StringBuilder sb = new StringBuilder(d.badge == NotificationStatusPolicy.Badge.LOCKED ? "잠김"
                : d.badge == NotificationStatusPolicy.Badge.UNLOCKED ? "열림" : "상태 확인 전");
        if (d.hasTimestamp) {
            // The time uses HH:mm in the device locale, marked when the policy calls it stale.
            sb.append(" · ").append(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(d.timestampMs)));
            if (d.stale) sb.append(" (오래됨)");
        }
        // Battery and pause are appended only when known or set.
        if (sLastKnownBattery > 0) sb.append(" · ").append(sLastKnownBattery).append('%');
        if (storage.isMasterPaused()) sb.append(" · 일시정지");
        return sb.toString();
    }

    private void updateNotification() {
        // After a stop or logout the ongoing notice is not posted again.
        if (!running) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_BASE_ID, buildNotification());
        } catch (Throwable ignored) {
        }
    }

    private void postResult(boolean success, String title, String body) {
        postResult(success, title, body, null);
    }

    private void postResult(boolean success, String title, String body, NotificationCompat.Action action) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            boolean legacy = Build.VERSION.SDK_INT < 24;
            int failureId = NOTIF_BASE_ID + NotificationUxPolicy.failureOffset(legacy);
            // Success and failure each reuse one slot, so a new result replaces the last one of
            // its kind.
            int id = success ? NOTIF_BASE_ID + NotificationUxPolicy.successOffset(legacy) : failureId;
            // A failure sounds at most once per throttle window; later ones post silently.
            boolean alert = success || ControlResultFeedback.claimFailureAlert(failureId);
            NotificationCompat.Builder b = textNotice(NotificationUxPolicy.controlResultChannelId(success), title, body)
                    .setAutoCancel(true)
                    .setCategory(success ? NotificationCompat.CATEGORY_STATUS : NotificationCompat.CATEGORY_ERROR)
                    .setPriority(success ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_HIGH);
            ControlResultFeedback.applyResult(this, b, success, alert,
                    success ? NotificationUxPolicy.successTimeoutMs() : 0L);
            if (action != null) b.addAction(action);
            nm.notify(id, b.build());
            if (success) {
                // A success removes any failure notice still shown.
                nm.cancel(failureId);
            } else {
                // A failure removes the old-style failure alert, and it vibrates when the notice
                // itself will not.
                ControlResultFeedback.cancelLegacyFailureAlert(nm,
                        NOTIF_BASE_ID + NotificationUxPolicy.legacyFailureOffset(legacy));
                if (alert) ControlResultFeedback.vibrateFailureIfNotificationWont(this);
            }
        } catch (Throwable t) {
            LogManager.log(TAG, "OBS|RESULT_NOTICE|FAILED|" + t);
        }
    }
}
