/*
 * Builds the Bluetooth-key guide from string resources and styles it. steps() turns a list of
 * resource ids into lines numbered "1. ", "2. " and so on, joined by newlines; the stage methods
 * and fullBody are built from it. emphasize and hangingIndent each wrap the given text in a new
 * SpannableStringBuilder and add spans, so a caller can pass the result of one into the other.
 */
package com.cyvovik.bydautolock.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;

import com.cyvovik.bydautolock.R;

import java.util.Locale;

/**
 * The Bluetooth-key guide texts: the two stages' numbered steps from bt_key_s1_* and bt_key_s2_*,
 * the whole guide, and the styling the dialogs apply to them.
 */
public final class BtKeyGuide {

    private static final int[] STAGE1 = {R.string.bt_key_s1_1, R.string.bt_key_s1_2,
            R.string.bt_key_s1_3, R.string.bt_key_s1_4, R.string.bt_key_s1_5};
    private static final int[] STAGE2 = {R.string.bt_key_s2_1, R.string.bt_key_s2_2,
            R.string.bt_key_s2_3, R.string.bt_key_s2_4, R.string.bt_key_s2_5};

    /** The condition the guide is about; emphasize colours each occurrence. */
    private static final String[] CONDITION_TERMS = {"bluetooth key", "블루투스 키"};

    private BtKeyGuide() {}

    public static String stage1Steps(Context context) {
        return steps(context, STAGE1, STAGE1.length);
    }

    public static String stage2Steps(Context context) {
        return steps(context, STAGE2, STAGE2.length);
    }

    public static String stage1FirstThreeSteps(Context context) {
        // The count of 3 must stay at or below STAGE1's five entries, or steps() reads past the
        // array.
        return steps(context, STAGE1, 3);
    }

    /** Requirement, then both stages with their titles. */
    public static CharSequence fullBody(Context context) {
        return context.getString(R.string.bt_key_precondition)
                + "\n\n" + context.getString(R.string.bt_key_stage1_title) + "\n" + stage1Steps(context)
                + "\n\n" + context.getString(R.string.bt_key_stage2_title) + "\n" + stage2Steps(context);
    }

    /** Colours and bolds each condition term, ignoring case. */
    public static CharSequence emphasize(CharSequence text, int color) {
        SpannableStringBuilder out = new SpannableStringBuilder(text);
        // Matching runs on a lowercased copy while spans go on the original, so offsets line up
        // only because the terms are stored in lowercase and lowercasing keeps the length.
        String lower = text.toString().toLowerCase(Locale.ROOT);
        for (String term : CONDITION_TERMS) {
            // The search resumes at the end of each match, so matches never overlap: "bluetooth
            // key bluetooth key" matches at 0 and 14.
            for (int at = lower.indexOf(term); at >= 0; at = lower.indexOf(term, at + term.length())) {
                int end = at + term.length();
                // Each occurrence gets new span objects, because setting one span object again
                // moves it rather than adding a second range.
                out.setSpan(new ForegroundColorSpan(color), at, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new StyleSpan(Typeface.BOLD), at, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return out;
    }

    /** Numbered lines ("1. …") wrap under their text, indentPx in from the number. */
    public static CharSequence hangingIndent(CharSequence text, int indentPx) {
        SpannableStringBuilder out = new SpannableStringBuilder(text);
        String s = text.toString();
        int start = 0;
        // The loop uses <= so the last line, which has no trailing newline, is also checked; it
        // ends once start passes the length.
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) end = s.length();
            // A line qualifies only if it has at least three characters and starts with one digit
            // then ". ", so "10. x" gets no indent because its second character is '0'.
            if (end - start > 2 && Character.isDigit(s.charAt(start)) && s.startsWith(". ", start + 1)) {
                // A paragraph span ends after its newline.
                out.setSpan(new LeadingMarginSpan.Standard(0, indentPx), start,
                        end < s.length() ? end + 1 : end, Spanned.SPAN_PARAGRAPH);
            }
            // On the last line end equals the length, so start becomes length + 1 and the loop
            // stops.
            start = end + 1;
        }
        return out;
    }

    private static String steps(Context context, int[] ids, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append('\n');
            // Numbering is 1-based: the first id gets "1. ".
            sb.append(i + 1).append(". ").append(context.getString(ids[i]));
        }
        return sb.toString();
    }
}
