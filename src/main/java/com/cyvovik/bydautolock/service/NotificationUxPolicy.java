package com.cyvovik.bydautolock.service;

public final class NotificationUxPolicy {

    private static final String FOREGROUND_GROUP_KEY = "byd_autolock_foreground";
    private static final String SUCCESS_GROUP_KEY = "byd_autolock_success";
    private static final String CRITICAL_ALERT_GROUP_KEY = "byd_autolock_critical";
    private static final String ENGINE_PROMPT_GROUP_KEY = "byd_autolock_engine_prompt";
    /**
     * Android keeps a channel's user settings under its id, so renaming any of these ids creates a
     * new channel with default settings.
     */
    private static final String FOREGROUND_CHANNEL_ID = "AutoLockControlPanel";
    /**
     * Must differ from LEGACY_ALERT_CHANNEL_ID for usesCacheBustingCriticalAlertChannel to return
     * true.
     */
    private static final String CRITICAL_ALERT_CHANNEL_ID = "AutoLockCriticalAlertChannelV2";
    private static final String ENGINE_PROMPT_CHANNEL_ID = "AutoLockEnginePromptChannelV1";
    private static final String SUCCESS_CHANNEL_ID = "AutoLockSuccessChannelV1";
    private static final String LEGACY_ALERT_CHANNEL_ID = "AutoLockAlertChannel";
    private static final long SUCCESS_TIMEOUT_MS = 8_000L;
    /**
     * Result channels carry their own sound, so they get ids of their own: reusing the success or
     * critical ids would keep the sound those channels were first created with.
     */
    private static final String CONTROL_SUCCESS_CHANNEL_ID = "AutoLockControlSuccessV1";
    private static final String CONTROL_FAILURE_CHANNEL_ID = "AutoLockControlFailureV1";
    private static final String CONTROL_PROGRESS_CHANNEL_ID = "AutoLockControlProgressV1";
    /** Two failure alerts for the same notification id are at least this far apart. */
    private static final long FAILURE_ALERT_GAP_MS = 10_000L;
    // AudioManager ringer modes, kept as literals so this class stays free of Android types.
    private static final int RINGER_MODE_SILENT = 0;
    private static final int RINGER_MODE_VIBRATE = 1;

    public enum Delivery {
        FOREGROUND_STATUS,
        TRANSIENT_STATUS,
        CRITICAL_ALERT,
        // Transient alert that still shows heads-up.
        TRANSIENT_ALERT,
        PROGRESS
    }

    private NotificationUxPolicy() {
    }

    public static String foregroundChannelId() {
        return FOREGROUND_CHANNEL_ID;
    }

    public static String criticalAlertChannelId() {
        return CRITICAL_ALERT_CHANNEL_ID;
    }

    public static String enginePromptChannelId() {
        return ENGINE_PROMPT_CHANNEL_ID;
    }

    public static String successChannelId() {
        return SUCCESS_CHANNEL_ID;
    }

    public static String legacyAlertChannelId() {
        return LEGACY_ALERT_CHANNEL_ID;
    }

    public static String foregroundGroupKey() {
        return FOREGROUND_GROUP_KEY;
    }

    public static String successGroupKey() {
        return SUCCESS_GROUP_KEY;
    }

    public static String criticalAlertGroupKey() {
        return CRITICAL_ALERT_GROUP_KEY;
    }

    public static String enginePromptGroupKey() {
        return ENGINE_PROMPT_GROUP_KEY;
    }

    /**
     * True when the critical alert channel id differs from the legacy alert channel id.
     */
    public static boolean usesCacheBustingCriticalAlertChannel() {
        return !CRITICAL_ALERT_CHANNEL_ID.equals(LEGACY_ALERT_CHANNEL_ID);
    }

    public static boolean resetsAuthSweepGuard(boolean authExpiryLatched) {
        // Passes its input through, so the guard resets exactly when the auth-expiry latch is set.
        return authExpiryLatched;
    }

    /**
     * The sweep runs only when neither latch is set.
     */
    public static boolean shouldSweepAuthExpiredNotice(boolean emptyProcessLatch, boolean emptyPrefsLatch) {
        return !emptyProcessLatch && !emptyPrefsLatch;
    }

    /**
     * Timeout for success notifications, in milliseconds.
     */
    public static long successTimeoutMs() {
        return SUCCESS_TIMEOUT_MS;
    }

    public static Delivery lockFailureDelivery() {
        return Delivery.CRITICAL_ALERT;
    }

    public static Delivery engineOffPromptDelivery() {
        return Delivery.CRITICAL_ALERT;
    }

    public static Delivery unverifiedDelivery() {
        return Delivery.CRITICAL_ALERT;
    }

    public static Delivery lockUnlockSuccessDelivery() {
        return Delivery.TRANSIENT_STATUS;
    }

    public static boolean postEnginePromptSummary(boolean legacyApiLessThan24) {
        // Always false, so no engine prompt summary is posted on any API level.
        return false;
    }

    public static boolean headsUp(Delivery delivery) {
        // CRITICAL_ALERT and TRANSIENT_ALERT are the only heads-up deliveries.
        return delivery == Delivery.CRITICAL_ALERT || delivery == Delivery.TRANSIENT_ALERT;
    }

    public static boolean autoCancel(Delivery delivery) {
        // CRITICAL_ALERT is the only delivery that is ongoing and never auto-cancels.
        return delivery != Delivery.CRITICAL_ALERT;
    }

    public static boolean ongoing(Delivery delivery) {
        return delivery == Delivery.CRITICAL_ALERT;
    }

    public static int enginePromptOffset(boolean legacyApiLessThan24) {
        // Offset 9 is the same on every API level.
        return 9;
    }

    public static int enginePromptSummaryOffset() {
        return 11;
    }

    public static int successOffset(boolean legacyApiLessThan24) {
        // Below API 24 the success, failure and legacy failure offsets are 1, 4, 3; otherwise 2,
        // 3, 4. No two collide on one level, and 9 and 11 stay clear of both sets.
        return legacyApiLessThan24 ? 1 : 2;
    }

    public static int failureOffset(boolean legacyApiLessThan24) {
        return legacyApiLessThan24 ? 4 : 3;
    }

    public static int legacyFailureOffset(boolean legacyApiLessThan24) {
        return legacyApiLessThan24 ? 3 : 4;
    }

    /** Raw resource entry name of the result sound. */
    public static String controlResultSoundName(boolean success) {
        return success ? "control_success" : "control_failure";
    }

    public static String controlResultChannelId(boolean success) {
        return success ? CONTROL_SUCCESS_CHANNEL_ID : CONTROL_FAILURE_CHANNEL_ID;
    }

    public static CharSequence controlResultChannelName(boolean success) {
        return success ? "제어 성공" : "제어 실패";
    }

    /** A failure is heads-up; a success only sounds. */
    public static boolean controlResultChannelHighImportance(boolean success) {
        return !success;
    }

    public static boolean controlResultChannelVibrates(boolean success) {
        return !success;
    }

    public static long[] failureVibrationPattern() {
        return new long[] {0L, 300L, 150L, 300L};
    }

    /** A short tick for a success; a failure gets the failure pattern. */
    public static long[] successVibrationPattern(boolean success) {
        return success ? new long[] {0L, 60L} : failureVibrationPattern();
    }

    public static String controlProgressChannelId() {
        return CONTROL_PROGRESS_CHANNEL_ID;
    }

    public static CharSequence controlProgressChannelName() {
        return "제어 진행";
    }

    /**
     * Silent mode mutes every result. Vibrate mode mutes a success only, so a failure still
     * vibrates.
     */
    public static boolean resultPostSilently(boolean success, int ringerMode) {
        return ringerMode == RINGER_MODE_SILENT || (success && ringerMode == RINGER_MODE_VIBRATE);
    }

    public static boolean isLegacyAlertResidue(String channelId) {
        return LEGACY_ALERT_CHANNEL_ID.equals(channelId);
    }

    /**
     * The app vibrates itself only when the failure notification cannot, and never in silent mode.
     */
    public static boolean appVibratesFailure(boolean notificationsEnabled, boolean failureChannelBlocked,
                                             int ringerMode) {
        return (!notificationsEnabled || failureChannelBlocked) && ringerMode != RINGER_MODE_SILENT;
    }

    /**
     * lastAlertMs 0 means never alerted. A clock that went backwards alerts again.
     */
    public static boolean shouldAlertFailure(long lastAlertMs, long nowMs) {
        return lastAlertMs <= 0L || nowMs < lastAlertMs || nowMs - lastAlertMs >= FAILURE_ALERT_GAP_MS;
    }
}
