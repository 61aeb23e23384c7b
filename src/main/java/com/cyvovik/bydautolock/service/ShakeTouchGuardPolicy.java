/*
 * Static timing helpers for a shake guard: a non-positive peak gives Long.MAX_VALUE, so suppressed
 * is true only from 0 to suppressMs after a real peak.
 */
package com.cyvovik.bydautolock.service;

public final class ShakeTouchGuardPolicy {

    private ShakeTouchGuardPolicy() {}

    public static long guardStampMs(long guardStampMs, long touchAtMs, long nowMs) {
        return touchAtMs != guardStampMs ? nowMs : 0L;
    }

    public static long sincePeakMs(long shakePeakMs, long nowMs) {
        return shakePeakMs <= 0 ? Long.MAX_VALUE : nowMs - shakePeakMs;
    }

    public static boolean suppressed(long sincePeakMs, long suppressMs) {
        return sincePeakMs >= 0 && sincePeakMs <= suppressMs;
    }
}
