/*
 * Runs a fixed sequence of regex passes over log text, each replacing one kind of personal or
 * secret value with a placeholder and adding one to that kind's counter for every replacement.
 * scrub applies the passes in order (QR payload, JWT, key/value secrets, VIN, email, phone, MAC,
 * long hex), and each pass sits behind a cheap check on length or a marker character. Every pass
 * works on the output of the previous one, so the order decides which placeholder a value ends up
 * with. The counters belong to the instance and keep growing across calls; counts() and total()
 * only read them and never reset them.
 */
package com.cyvovik.bydautolock.feedback;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Redacts sensitive values printed plainly in the log.
 * scrub(text) returns {@code text} unchanged when nothing matches; per-key
 * counts are accumulated over all scrub calls.
 * Key/value secrets become {@code <redacted:len<N>>} (N = UTF-16 length);
 * null, true, false, none, empty, - and 0 values stay as they are.
 *
 * <p>The replacement literals must stay character-for-character.
 */
public final class FeedbackScrubber {

    /** Stable key order for the {@code counts} map. */
    public static final String[] KEYS =
            { "qr", "jwt", "kv", "vin", "email", "phone", "mac", "hex" };
    /**
     * Indexes into counts and KEYS, which must stay in the same order (Q is "qr", H is "hex");
     * mobile and landline matches both count under P.
     */
    private static final int Q = 0, J = 1, K = 2, V = 3, E = 4, P = 5, M = 6, H = 7;

    private static final Pattern QR = Pattern.compile("(?i)watchQRCode://[0-9A-Fa-f]+");
    private static final Pattern JWT = Pattern.compile(
            "\\b[A-Za-z0-9_-]{20,}\\.[A-Za-z0-9_-]{20,}\\.[A-Za-z0-9_-]{20,}\\b");
    /**
     * Group 1 is the key and group 2 is the value, which runs up to the first |, &, comma,
     * whitespace, quote or closing bracket; only group 2 is ever replaced.
     */
    private static final Pattern KV = Pattern.compile(
            "(?i)\\b(encryToken|signToken|controlPwd|blePassword|password|passwd|pwd|token"
          + "|dkey|dk|pin|qrUuid|uuid|imei|watchImei|username|userId|userName|email|phone"
          + "|mobile|account|nickname)\\s*[=:]\\s*([^|&,\\s\"'\\]})]+)");
    /**
     * The lookahead requires an exact 17-character run of capitals and digits without I, O or Q,
     * and group 1 takes its last four, so ABCDEFGH123456789 becomes …6789.
     */
    private static final Pattern VIN =
            Pattern.compile("\\b(?=[A-HJ-NPR-Z0-9]{17}\\b)[A-HJ-NPR-Z0-9]{13}([A-HJ-NPR-Z0-9]{4})\\b");
    private static final Pattern EMAIL =
            Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    /**
     * The backreference forces both separators to be the same, so 010-1234-5678 and 01012345678
     * match but 010-1234.5678 does not.
     */
    private static final Pattern MOBILE = Pattern.compile(
            "(?<![0-9A-Za-z])(?:\\+82[- ]?|0)1[016789]([-. ]?)\\d{3,4}\\1\\d{4}(?![0-9A-Za-z])");
    private static final Pattern LANDLINE =
            Pattern.compile("(?<![0-9A-Za-z.:])0\\d{1,2}[-. ]\\d{3,4}[-. ]\\d{4}(?![0-9A-Za-z])");
    /**
     * Only the last two octets are captured, so AA:BB:CC:DD:EE:FF becomes <mac:EE:FF>.
     */
    private static final Pattern MAC =
            Pattern.compile("\\b(?:[0-9A-Fa-f]{2}:){4}([0-9A-Fa-f]{2}:[0-9A-Fa-f]{2})\\b");
    private static final Pattern HEX = Pattern.compile("\\b[0-9a-fA-F]{32,}\\b");

    /**
     * Grows on every scrub call for the life of this instance; nothing here resets it.
     */
    private final int[] counts = new int[KEYS.length];

    /** The redacted text.  Null or empty in, empty out. */
    public String scrub(String s) {
        if (s == null || s.isEmpty()) return "";
        int len = s.length();
        if (len >= 14 && indexOfIgnoreCase(s, "qrcode://") >= 0) {
            s = replaceFixed(s, QR, "<qr-payload>", Q);
        }
        // 62 is the shortest text a JWT match can have: three 20-character segments plus two dots.
        if (len >= 62 && s.indexOf('.') >= 0) {
            s = replaceFixed(s, JWT, "<jwt>", J);
        }
        // Runs after the QR and JWT passes, so a value that is already a placeholder, such as
        // token=<jwt>, is kept by keepValue and not counted a second time.
        if (s.indexOf('=') >= 0 || s.indexOf(':') >= 0) {
            s = replaceKv(s);
        }
        if (s.length() >= 17) {
            s = replaceGroup(s, VIN, "\u2026", "", V);   // keep only the last four characters
        }
        if (s.indexOf('@') >= 0) {
            s = replaceFixed(s, EMAIL, "<email>", E);
        }
        // Nine digits is the fewest either phone pattern can match, for example the landline
        // 02-123-4567.
        if (digits(s) >= 9) {
            s = replaceFixed(s, MOBILE, "<phone>", P);
            s = replaceFixed(s, LANDLINE, "<phone>", P);
        }
        // A MAC address written with colons contains five of them.
        if (colons(s) >= 5) {
            s = replaceGroup(s, MAC, "<mac:", ">", M);
        }
        if (s.length() >= 32) {
            s = replaceHex(s);
        }
        return s;
    }

    /** Per-key counts, in {@link #KEYS} order. */
    public Map<String, Integer> counts() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (int i = 0; i < KEYS.length; i++) out.put(KEYS[i], counts[i]);
        return out;
    }

    public int total() {
        int sum = 0;
        for (int c : counts) sum += c;
        return sum;
    }

    /**
     * Copies the text between matches and writes the fixed replacement for each match, counting
     * each one; when nothing matches, s itself is returned without building a copy.
     */
    private String replaceFixed(String s, Pattern p, String replacement, int key) {
        Matcher m = p.matcher(s);
        if (!m.find()) return s;
        StringBuilder out = new StringBuilder(s.length());
        int last = 0;
        do {
            out.append(s, last, m.start()).append(replacement);
            last = m.end();
            counts[key]++;
        } while (m.find());
        return out.append(s, last, s.length()).toString();
    }

    /** Replace the whole match with {@code prefix + group(1) + suffix}. */
    private String replaceGroup(String s, Pattern p, String prefix, String suffix, int key) {
        Matcher m = p.matcher(s);
        if (!m.find()) return s;
        StringBuilder out = new StringBuilder(s.length());
        int last = 0;
        do {
            out.append(s, last, m.start())
               .append(prefix).append(m.group(1)).append(suffix);
            last = m.end();
            counts[key]++;
        } while (m.find());
        return out.append(s, last, s.length()).toString();
    }

    /**
     * Keeps the key and its separator and replaces only the value with its length, so
     * password=hunter2 becomes password=<redacted:len7>.
     */
    private String replaceKv(String s) {
        Matcher m = KV.matcher(s);
        if (!m.find()) return s;
        StringBuilder out = new StringBuilder(s.length());
        int last = 0;
        do {
            String value = m.group(2);
            // In a do-while, continue jumps to m.find() with last unchanged, so a kept match is
            // copied verbatim together with the next stretch of text.
            if (keepValue(value)) continue;
            out.append(s, last, m.start(2))
               .append("<redacted:len").append(value.length()).append('>');
            last = m.end();
            counts[K]++;
        } while (m.find());
        return out.append(s, last, s.length()).toString();
    }

    private static boolean keepValue(String value) {
        // Values that begin like placeholders (<, the ellipsis of a shortened VIN, len=) are left
        // alone so that earlier output is not redacted again.
        if (value.startsWith("<") || value.startsWith("\u2026") || value.startsWith("len=")) {
            return true;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.equals("null") || lower.equals("true") || lower.equals("false")
                || lower.equals("none") || lower.equals("empty") || lower.equals("-")
                || lower.equals("0");
    }

    private String replaceHex(String s) {
        Matcher m = HEX.matcher(s);
        if (!m.find()) return s;
        StringBuilder out = new StringBuilder(s.length());
        int last = 0;
        do {
            // The replacement records only the run length; for example, 40 hex characters become
            // <hex:len40>.
            out.append(s, last, m.start()).append("<hex:len").append(m.end() - m.start()).append('>');
            last = m.end();
            counts[H]++;
        } while (m.find());
        return out.append(s, last, s.length()).toString();
    }

    private static int digits(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') n++;
        }
        return n;
    }

    private static int colons(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ':') n++;
        }
        return n;
    }

    /**
     * Lower-cases all of s with Locale.ROOT, so the needle must already be lower case.
     */
    private static int indexOfIgnoreCase(String s, String needle) {
        return s.toLowerCase(Locale.ROOT).indexOf(needle);
    }
}
