package com.cyvovik.bydautolock.feedback;

/**
 * Make the user's pasted message safe before it leaves the device.
 * {@link #sanitize} normalizes line breaks and whitespace and drops invisible
 * characters; {@link #prepare} also trims and caps it at {@link #MAX_CHARS}.
 */
public final class FeedbackText {
    /** Cap on the sent message length. */
    public static final int MAX_CHARS = 1000;

    private FeedbackText() {
    }

    /** Line breaks become \n, tabs and space separators a single space, and
     *  invisible characters are dropped. */
    public static String sanitize(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\r') {
                out.append('\n');
                // CRLF and a lone CR each become one \n.
                if (i + 1 < s.length() && s.charAt(i + 1) == '\n') i++;
                continue;
            }
            if (c == '\n' || c == '\u2028' || c == '\u2029') {
                out.append('\n');
                continue;
            }
            if (c == '\t') {
                out.append(' ');
                continue;
            }
            // Reads a whole surrogate pair and skips its second unit. A lone surrogate reads as
            // itself and is dropped as invisible.
            int cp = s.codePointAt(i);
            i += Character.charCount(cp) - 1;
            if (isInvisible(cp)) continue;
            // Each space separator becomes one ASCII space; runs are not collapsed.
            out.appendCodePoint(Character.getType(cp) == Character.SPACE_SEPARATOR ? ' ' : cp);
        }
        return out.toString();
    }

    static boolean isInvisible(int cp) {
        int type = Character.getType(cp);
        if (type == Character.CONTROL
                || type == Character.FORMAT
                || type == Character.SURROGATE
                || cp == 0x00AD) return true;
        // Supplementary-plane invisibles, including tag characters and variation selectors.
        return (cp >= 0xE0000 && cp <= 0xE007F) || (cp >= 0x1D173 && cp <= 0x1D17A)
                || (cp >= 0xE0100 && cp <= 0xE01EF);
    }

    /** Sanitized, trimmed, capped.  Empty is null. */
    public static String prepare(String raw) {
        String s = sanitize(raw).trim();
        if (s.isEmpty()) return null;
        if (s.length() > MAX_CHARS) {
            // Cut at 1000 UTF-16 units, or at 999 when unit 999 would split a surrogate pair.
            s = s.substring(0, Character.isHighSurrogate(s.charAt(MAX_CHARS - 1))
                    ? MAX_CHARS - 1 : MAX_CHARS).trim();
        }
        return s.isEmpty() ? null : s;
    }
}
