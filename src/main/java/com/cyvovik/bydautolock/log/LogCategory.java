package com.cyvovik.bydautolock.log;

/** Display category of a log message, resolved by keyword matching. */
public enum LogCategory {
    /**
     * Colours are packed ARGB with full alpha. SYSTEM and OTHER share one colour value.
     */
    NETWORK("\ub124\ud2b8\uc6cc\ud06c", 0xFF2F6BFF),
    ACTION("\ub3d9\uc791", 0xFF1FAE43),
    SYSTEM("\uc2dc\uc2a4\ud15c", 0xFF9698A2),
    SIGNAL("\uc2e0\ud638", 0xFFFBC02D),
    OTHER("\uae30\ud0c0", 0xFF9698A2);

    public final String label;
    public final int color;

    LogCategory(String label, int color) {
        this.label = label;
        this.color = color;
    }

    /**
     * The first matching group wins, checked in the order NETWORK, ACTION, SYSTEM, SIGNAL. A
     * message that holds keywords of several groups takes the earliest. Null messages and messages
     * matching nothing map to OTHER.
     */
    public static LogCategory of(String message) {
        if (message == null) return OTHER;
        if (any(message, "\uc0c1\ud0dc \uc870\ud68c", "1033", "\uc138\uc158", "\ub85c\uadf8\uc778", "\ud3f4\ub9c1",
                "\ud504\ub9ac\ud398\uce58", "\uc0c8\ub85c\uace0\uce68", "\ud63c\uc7a1", "\uc7ac\uc2dc\ub3c4",
                "\ub124\ud2b8\uc6cc\ud06c"))
            return NETWORK;
        if (any(message, "\uc7a0\uae08", "\uc7a0\uae40", "\ud574\uc81c", "\uc5f4\ub9bc", "\ub3c4\uc5b4", "\uc5d0\uc5b4\ucee8",
                "\uba85\ub839", "\uc704\uc82f", "\uc131\uacf5 \uc54c\ub9bc", "\uc6cc\ud06c\uc5b4\uc6e8\uc774",
                "\uac74\ub108\ub700", "\uc774\ubbf8 "))
            return ACTION;
        if (any(message, "\uac80\uc99d", "\uc8fc\uc785", "\uc124\uc815", "\uc628\ubcf4\ub529", "\ud654\uba74",
                "\uc11c\ube44\uc2a4", "\uc6cc\uce58\ub3c5", "\uc808\uc804", "\ub85c\uadf8 \uae30\ub85d", "\ud1a0\uae00"))
            return SYSTEM;
        // Latin keywords match case-sensitively, so a lower-case "rssi" falls through.
        if (any(message, "RSSI", "BLE", "\uc2e0\ud638", "\uac00\uae4c\uc6cc", "\uba40\uc5b4", "\uadfc\uc811", "\uc8fc\ud589",
                "\uc2a4\uce94", "\uac78\uc74c", "\ubaa8\uc158", "\ub300\uc0c1 \ucc28\ub7c9"))
            return SIGNAL;
        return OTHER;
    }

    private static boolean any(String message, String... needles) {
        for (String n : needles) if (message.contains(n)) return true;
        return false;
    }
}
