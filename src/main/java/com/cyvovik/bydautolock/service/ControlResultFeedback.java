/*
 * Android side of control-result feedback: it creates the success, failure and progress
 * notification channels, applies sound, vibration, silence and timeouts to result notifications,
 * and vibrates or rate-limits failure alerts directly. Channel ids, names, importance, patterns
 * and silencing rules all come from NotificationUxPolicy, and this class applies them to platform
 * APIs. On API 26 and up a channel's sound and vibration are fixed when it is created, so
 * ensureChannels must run before results are posted for them to take effect. Platform exceptions
 * are caught and dropped throughout.
 */
package com.cyvovik.bydautolock.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class ControlResultFeedback {
    private ControlResultFeedback() {}

    /**
     * Builds an android.resource URI from the raw resource entry name. The name from
     * NotificationUxPolicy is the fallback if the lookup throws.
     */
    public static Uri soundUri(Context context, boolean success) {
        int resId = success
                ? com.cyvovik.bydautolock.R.raw.control_success
                : com.cyvovik.bydautolock.R.raw.control_failure;
        String soundName = NotificationUxPolicy.controlResultSoundName(success);
        try {
            soundName = context.getResources().getResourceEntryName(resId);
        } catch (Throwable ignored) {
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);
    }

    public static void ensureChannels(Context context) {
        // Notification channels exist only from API 26; a null context is ignored.
        if (Build.VERSION.SDK_INT < 26 || context == null) return;
        try {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            android.media.AudioAttributes aa =
                    new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
            for (boolean success : new boolean[] {true, false}) {
                String channelId = NotificationUxPolicy.controlResultChannelId(success);
                // Only missing channels are created, so an existing channel keeps the sound and
                // vibration it was first given.
                if (nm.getNotificationChannel(channelId) == null) {
                    NotificationChannel ch = new NotificationChannel(
                            channelId,
                            NotificationUxPolicy.controlResultChannelName(success),
                            NotificationUxPolicy.controlResultChannelHighImportance(success)
                                    ? NotificationManager.IMPORTANCE_HIGH
                                    : NotificationManager.IMPORTANCE_DEFAULT);
                    ch.setDescription(success
                            ? "잠금·해제·에어컨 명령이 성공했을 때 성공음으로 알립니다."
                            : "잠금·해제·에어컨 명령이 실패했을 때 실패음으로 알립니다. 직접 지울 때까지 남습니다.");
                    ch.setSound(soundUri(context, success), aa);
                    ch.enableVibration(NotificationUxPolicy.controlResultChannelVibrates(success));
                    if (NotificationUxPolicy.controlResultChannelVibrates(success)) {
                        ch.setVibrationPattern(NotificationUxPolicy.failureVibrationPattern());
                    }
                    nm.createNotificationChannel(ch);
                }
            }
            String progressId = NotificationUxPolicy.controlProgressChannelId();
            if (nm.getNotificationChannel(progressId) == null) {
                NotificationChannel pc = new NotificationChannel(progressId,
                        NotificationUxPolicy.controlProgressChannelName(),
                        NotificationManager.IMPORTANCE_HIGH);
                pc.setDescription("에어컨 재시도 예고처럼 결과가 나오기 전 진행 안내입니다(소리·진동 없음).");
                // The progress channel is high importance but has sound and vibration cleared
                // explicitly.
                pc.setSound(null, null);
                pc.enableVibration(false);
                nm.createNotificationChannel(pc);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A non-positive timeout leaves the notification without auto-dismiss. The HIGH priority
     * matters before API 26, where channels do not exist.
     */
    public static NotificationCompat.Builder applyProgress(NotificationCompat.Builder b, long timeoutMs) {
        if (timeoutMs > 0) {
            b.setTimeoutAfter(timeoutMs);
        }
        b.setPriority(NotificationCompat.PRIORITY_HIGH);
        return b;
    }

    public static NotificationCompat.Builder applyResult(Context context, NotificationCompat.Builder b,
                                                         boolean success, boolean posting, long timeoutMs) {
        if (timeoutMs > 0) b.setTimeoutAfter(timeoutMs);
        // NotificationUxPolicy can turn a post into a silent one based on the ringer mode; in that
        // case no sound or vibration is set.
        if (posting && NotificationUxPolicy.resultPostSilently(success, ringerMode(context))) {
            posting = false;
        }
        if (posting) {
            b.setSound(soundUri(context, success));
            // Only failures get a vibration pattern on the builder.
            if (!success) b.setVibrate(NotificationUxPolicy.failureVibrationPattern());
        } else {
            b.setSilent(true);
        }
        return b;
    }

    /**
     * Cancels the failure id only if the live notification with that id is on a channel
     * NotificationUxPolicy marks as legacy residue. It stops after the first match.
     */
    public static void cancelLegacyFailureAlert(NotificationManager nm, int failureId) {
        if (nm == null || android.os.Build.VERSION.SDK_INT < 26) return;
        try {
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                if (sbn.getId() == failureId
                        && NotificationUxPolicy.isLegacyAlertResidue(sbn.getNotification().getChannelId())) {
                    nm.cancel(failureId);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // Vibrates directly when the failure notification itself cannot deliver the alert.
    public static void vibrateFailureIfNotificationWont(Context context) {
        if (context == null) return;
        // These defaults assume the notification can alert, so a failed lookup does not add an
        // extra vibration.
        boolean notificationsEnabled = true;
        boolean failureChannelBlocked = false;
        try {
            notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager nm =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = nm != null
                        ? nm.getNotificationChannel(NotificationUxPolicy.controlResultChannelId(false))
                        : null;
                // A missing failure channel counts as blocked, the same as importance NONE.
                failureChannelBlocked = channel == null
                        || channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
            }
        } catch (Throwable ignored) {
        }
        if (NotificationUxPolicy.appVibratesFailure(notificationsEnabled, failureChannelBlocked, ringerMode(context))) {
            vibrateFailure(context);
        }
    }

    public static int ringerMode(Context context) {
        try {
            android.media.AudioManager am = (android.media.AudioManager)
                    context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) return am.getRingerMode();
        } catch (Throwable ignored) {
        }
        // Falls back to normal ringer mode when the audio service is unavailable, including with a
        // null context, whose exception the catch absorbs.
        return android.media.AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Maps each status id to the time of its last failure alert. Access is guarded by
     * synchronizing on the map itself.
     */
    private static final java.util.Map<Integer, Long> LAST_FAILURE_ALERT_MS = new java.util.HashMap<>();

    /**
     * Records now and returns true only if NotificationUxPolicy allows another alert after the
     * last one, where 0 means never alerted. The check and the update share one lock, so two
     * concurrent callers cannot both claim.
     */
    public static boolean claimFailureAlert(int statusId) {
        long now = System.currentTimeMillis();
        synchronized (LAST_FAILURE_ALERT_MS) {
            Long last = LAST_FAILURE_ALERT_MS.get(statusId);
            if (!NotificationUxPolicy.shouldAlertFailure(last == null ? 0L : last, now)) return false;
            LAST_FAILURE_ALERT_MS.put(statusId, now);
            return true;
        }
    }

    public static void vibrateFailure(Context context) {
        vibrate(context, NotificationUxPolicy.failureVibrationPattern());
    }

    public static void vibrateSuccess(Context context, boolean success) {
        vibrate(context, NotificationUxPolicy.successVibrationPattern(success));
    }

    private static void vibrate(Context context, long[] pattern) {
        if (context == null) return;
        try {
            Vibrator v;
            // On API 31 and up the vibrator comes from VibratorManager; older versions use the
            // vibrator service directly.
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                v = vm != null ? vm.getDefaultVibrator() : null;
            } else {
                v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (v == null || !v.hasVibrator()) return;
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // Repeat index -1 plays the pattern once.
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                v.vibrate(pattern, -1);
            }
        } catch (Throwable ignored) {
        }
    }
}
