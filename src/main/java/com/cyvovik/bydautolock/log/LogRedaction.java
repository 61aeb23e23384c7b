/*
 * Masks secrets in a log message in three passes: sensitive key=value pairs, then MAC addresses,
 * then a QR payload scheme.
 */
package com.cyvovik.bydautolock.log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Best-effort removal of secrets that must never leave the car in exported logs. */
public final class LogRedaction {
    /**
     * Keys match case-insensitively and the value runs to a separator, space or quote; "PIN:
     * 1234|x" becomes "PIN=<redacted:len4>|x", keeping only the value's length.
     */
    private static final Pattern SENSITIVE_KV = Pattern.compile(
            "(?i)\\b(encryToken|signToken|controlPwd|blePassword|password|token|dkey|dk|pin" +
            "|qrUuid|uuid|vin)\\s*[=:]\\s*([^|&,\\s\"'\\]})]+)");

    private static final Pattern MAC = Pattern.compile(
            "\\b([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}\\b");

    private static final Pattern QR_PAYLOAD = Pattern.compile(
            "(?i)watchQRCode://[0-9A-Fa-f]+");

    private LogRedaction() {}

    public static String scrub(String message) {
        if (message == null || message.isEmpty()) return message;
        Matcher kv = SENSITIVE_KV.matcher(message);
        StringBuffer sb = new StringBuffer();
        while (kv.find()) {
            String key = kv.group(1);
            String value = kv.group(2);
            // quoteReplacement stops '$' or '\' in the text from being read as group references.
            kv.appendReplacement(sb, Matcher.quoteReplacement(key + "=<redacted:len" + value.length() + ">"));
        }
        kv.appendTail(sb);
        String out = sb.toString();
        out = MAC.matcher(out).replaceAll("<mac>");
        out = QR_PAYLOAD.matcher(out).replaceAll("<qr-payload>");
        return out;
    }
}
