/*
 * Pure helpers for the feedback input: its hint text and the height that lets it fill the scroll
 * viewport.
 */
package com.cyvovik.bydautolock.ui;

public final class FeedbackHint {

    public static final int MIN_LINES = 8;

    private FeedbackHint() {
    }

    public static int inputHeight(int scrollViewportHeight,
                                  int contentHeight,
                                  int inputLaidOutHeight,
                                  int minHeightPx) {
        // The rest of the content is its height minus the input's; e.g. viewport 1000, content
        // 1200, input 400 gives 200, raised to minHeightPx if smaller.
        int naturalHeight = Math.max(0, contentHeight - inputLaidOutHeight);
        return Math.max(minHeightPx, scrollViewportHeight - naturalHeight);
    }

    public static String onFocusChange(boolean hasFocus, CharSequence text, String example) {
        if (hasFocus) {
            return "";
        }
        return (text == null || text.toString().trim().isEmpty()) ? example : "";
    }
}
