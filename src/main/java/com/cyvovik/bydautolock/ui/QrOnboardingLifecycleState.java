package com.cyvovik.bydautolock.ui;

/**
 * QR 온보딩 시작/종료 소유권 상태. Android 의존 없이 다룬다. 진입 경로는 둘이다.
 *
 * <ol>
 *   <li><b>신규 생성</b> — 시작 신호를 대기한다.</li>
 *   <li><b>회전 재생성</b> — 이전 인스턴스가 흐름을 이미 시작했다. 새 인스턴스는
 *       콜백 중계기에 다시 붙기만 한다.</li>
 * </ol>
 *
 * <p>두 경로 모두 {@link #onCreate(boolean)} 으로 들어오며 부울만 다르다.
 */
public final class QrOnboardingLifecycleState {

    /** {@code onCreate} 분기 결과. */
    public enum CreateAction {
        /** 회전 재생성. 콜백 중계기를 재부착만 한다. */
        REBIND_EXISTING,
        /** 신규 생성. 시작 신호 대기. 외부에서 {@link #requestStart} 로 시작을 트리거한다. */
        AWAIT_START
    }

    /** 중복 시작 방지 결정. */
    public enum StartDecision {
        /** 처음 시작한다. */
        START,
        /** 이미 시작된 흐름이므로 신규 초기화를 건너뛴다. */
        ALREADY_RUNNING_SKIP
    }

    /** 종료 결정. */
    public enum TeardownDecision {
        /** 흐름 전체 정리. */
        CLEANUP,
        /** 회전 예정이다. 플래그는 보존해 새 인스턴스가 재연결하게 한다. */
        RETAIN
    }

    /**
     * Set by requestStart or by a rotation re-creation. Cleared by a cancel or by a destroy that
     * is not a configuration change.
     */
    private boolean flowStarted;

    /**
     * 통합 시작점. 흐름이 이미 시작된 상태(회전 재생성)면 true, 신규 생성이면 false 를 넣는다.
     */
    public CreateAction onCreate(boolean isRotationRecreation) {
        // Overwrites the flag, so a fresh create clears it even if an earlier flow was running.
        flowStarted = isRotationRecreation;
        return isRotationRecreation ? CreateAction.REBIND_EXISTING : CreateAction.AWAIT_START;
    }

    /** 시작 요청. 이미 시작된 흐름이면 건너뛴다. */
    public StartDecision requestStart() {
        // Further requests are skipped until a cancel or a final destroy resets the flag.
        if (flowStarted) return StartDecision.ALREADY_RUNNING_SKIP;
        flowStarted = true;
        return StartDecision.START;
    }

    /** 사용자가 명시적으로 흐름을 취소한다. 항상 {@link TeardownDecision#CLEANUP}. */
    public TeardownDecision requestCancel() {
        // Cleared so the next requestStart returns START again.
        flowStarted = false;
        return TeardownDecision.CLEANUP;
    }

    /**
     * 구성 변경 중이면 {@link TeardownDecision#RETAIN} 으로 flowStarted 를 유지하고,
     * 아니면 플래그를 내리고 {@link TeardownDecision#CLEANUP} 을 반환한다.
     */
    public TeardownDecision onDestroy(boolean isChangingConfigurations) {
        // The flag is left unchanged so the re-created instance can reconnect.
        if (isChangingConfigurations) return TeardownDecision.RETAIN;
        flowStarted = false;
        return TeardownDecision.CLEANUP;
    }

    public boolean isFlowStarted() { return flowStarted; }
}
