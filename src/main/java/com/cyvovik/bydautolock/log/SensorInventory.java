/*
 * Builds diagnostic text about the device's sensors: describe gives a Y/N flag for each of twelve
 * sensor types, and pressureDetail gives hardware details for the barometer, light and proximity
 * sensors. Both catch errors and fall back to a placeholder or an empty string, so the log export
 * header is still written when sensor lookups fail.
 */
package com.cyvovik.bydautolock.log;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * One-line diagnostic inventory of which sensors the device has.
 * Uses normal Android public APIs only and never throws to the caller.
 */
public final class SensorInventory {
    private SensorInventory() {}

    public static String describe(Context context) {
        SensorManager sm = null;
        try {
            sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        } catch (Exception e) {
            return "sensors=?(SensorManager 없음)";
        }
        // A null service and a throwing lookup give the same placeholder.
        if (sm == null) return "sensors=?(SensorManager 없음)";
        StringBuilder sb = new StringBuilder();
        append(sb, sm, "pressure",  Sensor.TYPE_PRESSURE);
        append(sb, sm, "light",     Sensor.TYPE_LIGHT);
        append(sb, sm, "rot",       Sensor.TYPE_ROTATION_VECTOR);
        append(sb, sm, "gameRot",   Sensor.TYPE_GAME_ROTATION_VECTOR);
        append(sb, sm, "mag",       Sensor.TYPE_MAGNETIC_FIELD);
        append(sb, sm, "gyro",      Sensor.TYPE_GYROSCOPE);
        append(sb, sm, "accel",     Sensor.TYPE_ACCELEROMETER);
        append(sb, sm, "step",      Sensor.TYPE_STEP_DETECTOR);
        append(sb, sm, "stepCnt",   Sensor.TYPE_STEP_COUNTER);
        append(sb, sm, "sigMotion", Sensor.TYPE_SIGNIFICANT_MOTION);
        append(sb, sm, "prox",      Sensor.TYPE_PROXIMITY);
        append(sb, sm, "linAccel",  Sensor.TYPE_LINEAR_ACCELERATION);
        // For example "pressure=Y light=N rot=Y ...", in the order of the calls above.
        return sb.toString();
    }

    /**
     * Vendor, name and range details of the barometer, light and proximity
     * sensors; empty if none are available or the lookup fails.
     */
    public static String pressureDetail(Context context) {
        // Any exception from a detail call ends the whole lookup with "", dropping sensors already
        // described.
        try {
            SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sm == null) return "";
            StringBuilder sb = new StringBuilder();
            detail(sb, sm, "baro",  Sensor.TYPE_PRESSURE);
            detail(sb, sm, "light", Sensor.TYPE_LIGHT);
            detail(sb, sm, "prox",  Sensor.TYPE_PROXIMITY);
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static void detail(StringBuilder sb, SensorManager sm, String label, int type) {
        Sensor s = sm.getDefaultSensor(type);
        if (s == null) return;
        // Each present sensor adds a segment starting with '|', so a non-empty result begins with
        // '|' and can follow describe's text directly; an absent sensor adds nothing.
        sb.append('|').append(label).append('=')
          .append(safe(s.getVendor())).append(' ').append(safe(s.getName()))
          .append(" res=").append(s.getResolution())
          .append(" max=").append(s.getMaximumRange())
          .append(" power=").append(s.getPower()).append("mA")
          .append(" minDelayUs=").append(s.getMinDelay());
        sb.append(" fifo=").append(s.getFifoReservedEventCount())
          .append(" mode=").append(s.getReportingMode())
          .append(" wake=").append(s.isWakeUpSensor() ? 'Y' : 'N');
    }

    private static void append(StringBuilder sb, SensorManager sm, String label, int type) {
        // A space goes only before labels after the first, so there is no leading space.
        if (sb.length() > 0) sb.append(' ');
        sb.append(label).append('=');
        try {
            sb.append(sm.getDefaultSensor(type) != null ? 'Y' : 'N');
        } catch (Exception e) {
            // A throwing lookup marks only this sensor '?', leaving the others intact.
            sb.append('?');
        }
    }

    private static String safe(String value) {
        // Null names print as "-", and '|' becomes '/' so a vendor or name cannot split the
        // segment.
        if (value == null) return "-";
        return value.replace('|', '/');
    }
}
