package com.cyvovik.bydautolock.ui;

/**
 * 다가갈 때 자동 해제가 거의 동작하지 않는 이유(걸음 센서 없음 / 걸음 권한 꺼짐) 판정과 안내 문구.
 */
public final class StepSensingNotice {

    /** 걸음 센서 미탑재 안내. */
    public static final String NO_SENSOR_TEXT = "이 폰은 걸음 센서가 없어 다가갈 때 자동 해제가 거의 동작하지 않습니다";
    /** 걸음 권한 꺼짐 안내. */
    public static final String PERMISSION_OFF_TEXT = "걸음 권한이 꺼져 다가갈 때 자동 해제가 거의 동작하지 않습니다";

    public enum Kind { NONE, PERMISSION_OFF, NO_SENSOR }

    private StepSensingNotice() {}

    /**
     * @param hasStepSensor 기기에 걸음 센서가 있는지
     * @param permissionOn 걸음 권한이 켜져 있는지
     */
    public static Kind kind(boolean hasStepSensor, boolean permissionOn) {
        // A missing sensor takes priority. Without one, the permission state doesn't matter, so
        // the notice reports the missing sensor.
        if (!hasStepSensor) return Kind.NO_SENSOR;
        if (!permissionOn) return Kind.PERMISSION_OFF;
        return Kind.NONE;
    }
}
