/*
 * Turns a control-password check outcome into a verdict, a numeric code and the title and body
 * text shown to the user, and decides when a password probe may run. Verdicts come from
 * FailureAlertText cause classification. MISSING maps to 5011 and WRONG to 5005, and title and
 * body are keyed on those codes. Probes are limited to one per local calendar day through a day
 * key kept in StorageManager.
 */
package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.storage.StorageManager;

import java.util.Calendar;

public final class ControlPasswordGuard {

    public static final String BODY_MISSING = "공식앱에서 서브계정 제어 비밀번호를 설정한 뒤 다시 로그인하세요";
    public static final String BODY_WRONG = "6자리를 확인한 뒤 다시 로그인하세요";
    public static final String BUTTON_RELOGIN = "다시 로그인";

    public static final String STAGE_BT_KEY = "블루투스 키 확인 중…";
    public static final String STAGE_CONTROL_PWD = "제어 비밀번호 확인 중…";
    public static final String STAGE_LOGIN = "로그인 중…";

    public static final String TITLE_MISSING = "제어 비밀번호가 설정되지 않았습니다";
    public static final String TITLE_WRONG = "제어 비밀번호가 다릅니다";

    public enum Verdict { CONFIRMED, MISSING, WRONG, UNCONFIRMED }

    private ControlPasswordGuard() {}

    /**
     * Order: a confirmed result wins, then the two password causes, then the already-off climate
     * reply; everything else is UNCONFIRMED.
     */
    public static Verdict classify(boolean confirmed, String reason) {
        if (confirmed) return Verdict.CONFIRMED;
        FailureAlertText.Cause cause = FailureAlertText.classify(reason);
        if (cause == FailureAlertText.Cause.MISSING_CONTROL_PASSWORD) return Verdict.MISSING;
        if (cause == FailureAlertText.Cause.WRONG_CONTROL_PASSWORD) return Verdict.WRONG;
        // A climate-off rejected as "already off" still proves the password was accepted.
        if (AutoLockForegroundService.climateOffAlreadyOff(reason)) return Verdict.CONFIRMED;
        return Verdict.UNCONFIRMED;
    }

    public static boolean rejects(Verdict verdict) {
        return verdict == Verdict.MISSING || verdict == Verdict.WRONG;
    }

    /**
     * CONFIRMED and UNCONFIRMED both map to 0.
     */
    public static int code(Verdict verdict) {
        if (verdict == Verdict.MISSING) return 5011;
        if (verdict == Verdict.WRONG) return 5005;
        return 0;
    }

    public static int code(FailureAlertText.Cause cause) {
        if (cause == FailureAlertText.Cause.MISSING_CONTROL_PASSWORD) return 5011;
        if (cause == FailureAlertText.Cause.WRONG_CONTROL_PASSWORD) return 5005;
        return 0;
    }

    /**
     * Any code other than 5005, including 0, picks the missing-password text.
     */
    public static String title(int code) {
        return code == 5005 ? TITLE_WRONG : TITLE_MISSING;
    }

    public static String body(int code) {
        return code == 5005 ? BODY_WRONG : BODY_MISSING;
    }

    /**
     * Probes only when it is enabled, not yet probed, the identity is settled, there is no
     * connection, no reauth is running, and a non-null recovered identity differs from the last
     * classified one. A null last identity with a non-null recovered identity does probe.
     */
    public static boolean shouldProbe(boolean enabled, String lastClassifiedIdentity,
                                      String recoveredIdentity, boolean connected,
                                      boolean reauthInProgress, boolean identityUnsettled,
                                      boolean alreadyProbed) {
        return enabled && !alreadyProbed && !identityUnsettled && !connected
                && !reauthInProgress && recoveredIdentity != null
                && !recoveredIdentity.equals(lastClassifiedIdentity);
    }

    /**
     * An unconfirmed result counts only against the identity it was sent for. If the identity
     * changed meanwhile or the sent one was null, it returns false.
     */
    public static boolean resultMayLockOut(boolean confirmed, String sentIdentity,
                                           String currentIdentity) {
        return !confirmed && sentIdentity != null
                && sentIdentity.equals(currentIdentity);
    }

    public static boolean probeSpentToday(StorageManager storage, long nowMs) {
        // A null storage reads as not spent, and markProbeAttempt then records nothing.
        return storage != null && storage.getControlPwdProbeDay() == dayKey(nowMs);
    }

    public static void markProbeAttempt(StorageManager storage, long nowMs) {
        if (storage != null) {
            storage.setControlPwdProbeDay(dayKey(nowMs));
        }
    }

    // Local calendar day encoded as yyyyMMdd.
    static int dayKey(long epochMs) {
        // Uses the default time zone, so the day changes at local midnight. Calendar months are
        // zero-based, hence the +1.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(epochMs);
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
                + cal.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean climateKnownOff(boolean commandInFlight,
                                          long atMs, long nowMs) {
        // Counts as known off for 30 s after atMs while no command is in flight; atMs 0 means
        // nothing was recorded. Example: atMs 1000 gives true at 31000 and false at 31001.
        return !commandInFlight && atMs > 0 && nowMs >= atMs
                && nowMs - atMs <= 30_000L;
    }

    public static boolean showMask(int controlPwdMask, boolean loginHealthyNow) {
        return controlPwdMask != 0 && loginHealthyNow;
    }

}
