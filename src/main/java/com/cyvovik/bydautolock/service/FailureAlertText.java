package com.cyvovik.bydautolock.service;

/**
 * User-facing texts for failed lock/unlock commands: classifies an error message into a
 * [Cause] and maps each cause to a headline, body, retry line and credential fix.
 */
public final class FailureAlertText {

    private FailureAlertText() {}

    /**
     * The user-facing cause buckets a command can fail with.
     */
    public enum Cause {
        DOOR_OPEN,
        WEAK_SIGNAL,
        SERVER_BUSY,
        NETWORK,
        WRONG_CONTROL_PASSWORD,
        /** The server reported that no control password is set (code 5011). */
        MISSING_CONTROL_PASSWORD,
        /** The car's Bluetooth address was not received from the server. */
        MISSING_BLE_MAC,
        UNKNOWN,
    }

    /** The headline for a failed send ([forUnlock] true = unlock attempt). */
    static String title(boolean forUnlock, Cause cause) {
        // The credential causes are checked first. Their lock wording says the car was left open,
        // because retrying will not lock it.
        if (cause == Cause.MISSING_CONTROL_PASSWORD) {
            return forUnlock
                ? "제어 비밀번호가 없어요"
                : "제어 비밀번호가 없어 잠기지 않았어요 — 차가 열려 있습니다";
        }
        if (cause == Cause.WRONG_CONTROL_PASSWORD) {
            return forUnlock
                    ? "제어 비밀번호가 맞지 않아요"
                    : "제어 비밀번호가 맞지 않아 잠기지 않았어요 — 차가 열려 있습니다";
        }
        if (cause == Cause.MISSING_BLE_MAC) {
            return forUnlock
                ? "차량 블루투스 주소를 받지 못했어요"
                : "차량 블루투스 주소가 없어 잠기지 않았어요 — 차가 열려 있습니다";
        }
        // Every other cause shares one unlock headline. For a lock, only DOOR_OPEN gets its own
        // headline; every other cause says the car is open.
        return forUnlock
                ? "문 열기에 실패했어요"
                : (cause == Cause.DOOR_OPEN
                        ? "문이 열려 있어 잠기지 않았어요" : "잠금에 실패했어요 — 차가 열려 있습니다");
    }

    /**
     * One-line explanation of an already-classified failure ([cause]); [forUnlock] selects the
     * unlock wording, else the lock wording.
     */
    public static String body(boolean forUnlock, Cause cause) {
        switch (cause) {
            case DOOR_OPEN:
                return forUnlock
                        ? "문이 이미 열려 있습니다."
                        : "문을 닫은 뒤 아래 [다시 시도]를 눌러 주세요.";
            case WEAK_SIGNAL:
                return "차량 쪽 통신이 약합니다. 차에 조금 더 가까이 가서 다시 시도해 주세요.";
            case SERVER_BUSY:
                return "차량 서버가 혼잡합니다. 잠시 뒤 다시 시도해 주세요.";
            case NETWORK:
                return "휴대폰 인터넷 연결을 확인한 뒤 다시 시도해 주세요.";
            case WRONG_CONTROL_PASSWORD:
                return "제어 비밀번호가 서버와 맞지 않아요. 다시 눌러도 같은 결과입니다.";
            case MISSING_CONTROL_PASSWORD:
                return "BYD 공식앱에서 제어 비밀번호(6자리)를 먼저 설정해 주세요."
                        + " 설정하기 전에는 다시 눌러도 같은 결과입니다.";
            case MISSING_BLE_MAC:
                return "서버가 차량 블루투스 주소를 주지 않았어요. 다시 로그인해 보고, 그래도 안 오면 설정에서 차량을 직접 연결해 주세요.";
            case UNKNOWN:
            default:
                return forUnlock
                        ? "다시 시도하거나 직접 열어 주세요."
                        : "다시 시도하거나 직접 잠가 주세요.";
        }
    }

    /**
     * Whether retrying can help: false for the credential causes, which fail the same way
     * until the user fixes the setup.
     */
    public static boolean isRetryable(Cause cause) {
        // UNKNOWN, NETWORK, SERVER_BUSY, WEAK_SIGNAL and DOOR_OPEN all count as retryable.
        return cause != Cause.WRONG_CONTROL_PASSWORD
                && cause != Cause.MISSING_CONTROL_PASSWORD
                && cause != Cause.MISSING_BLE_MAC;
    }

    /**
     * The suggested fix for a credential cause, or null for every other cause. [forUnlock]
     * selects the wording for a wrong password; [hasCredentialSet] selects the wording for a
     * missing password.
     */
    public static String credentialFix(Cause cause, boolean forUnlock, boolean hasCredentialSet) {
        if (cause == Cause.WRONG_CONTROL_PASSWORD) {
            return forUnlock
                    ? "로그인 화면의 Control Password 6자리를 다시 입력해 주세요."
                    : "다시 로그인하면 서버에서 제어 비밀번호를 새로 받아옵니다.";
        }
        if (cause == Cause.MISSING_CONTROL_PASSWORD) {
            // The first sentence matches body(); only the second sentence depends on
            // hasCredentialSet.
            return "BYD 공식앱에서 제어 비밀번호(6자리)를 먼저 설정해 주세요."
                    + (hasCredentialSet
                    ? " 잠금·해제는 블루투스 키로 나가므로 비밀번호 없이도 됩니다."
                    : " 이 폰은 블루투스 키도 없어 잠금·해제도 함께 막혀 있습니다.");
        }
        if (cause == Cause.MISSING_BLE_MAC) {
            return "다시 로그인해 주세요. 그래도 안 오면 설정 → 블루투스에서 차량을 연결해 주세요.";
        }
        // Callers must expect null for every non-credential cause.
        return null;
    }

    /** Prefix of the English server-rejection message. */
    static final String INITIAL_REJECT_PREFIX_WATCH = "Server error: ";
    /** Prefix of the Korean server-rejection message. */
    static final String INITIAL_REJECT_PREFIX_ACCOUNT = "서버 오류: ";

    /**
     * The 3–5 digit error code of a server-rejection message starting with one of the
     * rejection prefixes, or `0` when there is none. The code is read from the last
     * parenthesis and must be followed by `)` or `,`.
     */
    public static int serverCode(String errorMessage) {
        if (errorMessage == null) return 0;
        // A message without one of the two prefixes yields 0, even if it holds a parenthesised
        // number.
        if (!errorMessage.startsWith(INITIAL_REJECT_PREFIX_WATCH)
                && !errorMessage.startsWith(INITIAL_REJECT_PREFIX_ACCOUNT)) {
            return 0;
        }
        // Only the last '(' is read. For "Server error: busy (1033)" the result is 1033; for
        // "Server error: (12)" it is 0 because the code is too short.
        int open = errorMessage.lastIndexOf('(');
        if (open < 0) return 0;
        int digit = open + 1;
        int end = digit;
        while (end < errorMessage.length() && Character.isDigit(errorMessage.charAt(end))) end++;
        int length = end - digit;
        // The 3–5 digit bound keeps parseInt inside int range. The end check stops charAt from
        // running past the string, so "Server error: (1033" yields 0.
        if (length < 3 || length > 5 || end >= errorMessage.length()) return 0;
        char after = errorMessage.charAt(end);
        if (after != ')' && after != ',') return 0;
        return Integer.parseInt(errorMessage.substring(digit, end));
    }

    /**
     * Maps a stored error message to a [Cause] by the error codes it contains, falling back
     * to network wording and then [Cause#UNKNOWN].
     */
    public static Cause classify(String lastError) {
        if (lastError == null) return Cause.UNKNOWN;
        // This is a plain substring search, so order decides ties: a message holding both 6004 and
        // 1033 is DOOR_OPEN. Digits inside a longer number also match.
        if (lastError.contains(LockDoorOpenPolicy.LOCK_REJECT_CODE)) return Cause.DOOR_OPEN;
        if (lastError.contains("6002")) return Cause.WEAK_SIGNAL;
        // Control password problems are checked before the busy codes: they are not retryable.
        if (lastError.contains("5011")) return Cause.MISSING_CONTROL_PASSWORD;
        if (lastError.contains("5005")) return Cause.WRONG_CONTROL_PASSWORD;
        if (lastError.contains("1033") || lastError.contains("6024")) return Cause.SERVER_BUSY;
        // Only the ASCII keywords are lowercased. The Korean keyword is matched on the original
        // string.
        String lower = lastError.toLowerCase();
        if (lastError.contains("네트워크") || lower.contains("timeout")
                || lower.contains("unable to resolve") || lower.contains("failed to connect")) {
            return Cause.NETWORK;
        }
        return Cause.UNKNOWN;
    }

    /**
     * The status line shown while a failed command is retried ([retryCount] = the retry being
     * waited for, 1-based).
     */
    static String retryProgress(Cause cause, int retryCount) {
        // Only the UNKNOWN wording depends on retryCount.
        switch (cause) {
            case WEAK_SIGNAL:
                return "차량 쪽 통신이 약해요. 다시 시도하고 있습니다…";
            case SERVER_BUSY:
                return "차량 서버가 혼잡해요. 자동으로 다시 시도하고 있습니다…";
            case NETWORK:
                return "인터넷 연결이 불안정해요. 다시 시도하고 있습니다…";
            case WRONG_CONTROL_PASSWORD:
                return "제어 비밀번호가 맞지 않아요. 다시 로그인해 주세요.";
            case MISSING_CONTROL_PASSWORD:
                return "제어 비밀번호가 없어요. BYD 공식앱에서 먼저 설정해 주세요.";
            case MISSING_BLE_MAC:
                return "차량 블루투스 주소가 없어요. 다시 로그인해 주세요.";
            case DOOR_OPEN:
                return "문이 열려 있어요. 문을 닫으면 바로 잠깁니다.";
            case UNKNOWN:
            default:
                // Retries 1 and 2 get reassuring text. From retry 3 on, the count is shown, e.g.
                // "(3/3)".
                if (retryCount <= 2) {
                    return "연결이 잠깐 약해졌어요. 자동으로 다시 시도하고 있으니 잠시만 기다려 주세요.";
                }
                return "다시 시도 중… (" + retryCount + "/3)";
        }
    }
}
