package com.cyvovik.bydautolock.ui;

/**
 * 권한 요청 결과를 받은 후 "어떤 UI 액션을 해야 하는가?" 만 결정한다.
 *
 * <p>외부 자산(Context, 로그, 데이터 등)은 일절 사용하지 않는다. 4개 파라미터만 받아서
 * {@link Action} 을 반환한다. 실제 토스트 / 시스템 설정 호출은 호출자 책임이며,
 * 본 클래스는 그 호출 여부를 알려줄 뿐 직접 수행하지 않는다.
 *
 * <p>JVM 테스트 가능: android.* import 0건.
 */
public final class PermissionResultPolicy {

    public static final int REQ_LOCATION_BANNER = 9928;
    /**
     * Not user-initiated, so a denial with this code always gives NONE.
     */
    public static final int REQ_AUTO_BUNDLE = 9930;
    public static final int REQ_STEPS_BANNER = 9931;

    public enum Action {
        /** 아무 액션 없음. */
        NONE,
        /** 재시도 안내 토스트. */
        TOAST_RETRY,
        /** 시스템 설정 화면 열기. */
        OPEN_SETTINGS
    }

    private PermissionResultPolicy() {}

    /**
     * An empty result, no denial, or a code that is not user-initiated gives
     * NONE. Example: a denied location banner without rationale gives OPEN_SETTINGS; a denied
     * steps banner without rationale gives NONE.
     */
    public static Action decide(int requestCode, boolean resultEmpty,
                                boolean anyDenied, boolean shouldShowRationale) {
        if (resultEmpty) return Action.NONE;
        if (!anyDenied) return Action.NONE;
        if (!isUserInitiated(requestCode)) return Action.NONE;
        // STEPS_BANNER 는 설정 화면으로 보내지 않는다. 그 외는 rationale 이 없으면 설정 화면으로 분기.
        if (requestCode == REQ_STEPS_BANNER) {
            return shouldShowRationale ? Action.TOAST_RETRY : Action.NONE;
        }
        return shouldShowRationale ? Action.TOAST_RETRY : Action.OPEN_SETTINGS;
    }

    public static boolean isUserInitiated(int requestCode) {
        return requestCode == REQ_LOCATION_BANNER || requestCode == REQ_STEPS_BANNER;
    }
}
