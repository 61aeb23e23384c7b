package com.cyvovik.bydautolock.bydapi;

/**
 * Result of one vehicle-cloud call. Called once, on a worker thread, never on the caller's.
 */
public interface BydApiCallback<T> {
    void onSuccess(T result);

    /**
     * errorMessage follows the texts the callers parse: "서버 오류: msg (code)" for account calls,
     * "Server error: msg (code)" for the watch-key calls, "Network error: …" when the request got
     * no answer, and "폴링 중 오류: ", "폴 오류: ", "제어 실패: ", "제어 시간 초과" after a command was
     * accepted. It may be null, with the exception holding the cause.
     */
    void onError(String errorMessage, Exception exception);
}
