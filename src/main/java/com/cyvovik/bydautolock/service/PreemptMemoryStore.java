package com.cyvovik.bydautolock.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persisted record of the lock/pre-emption intent: the record schema, the key
 * hash and the verdicts deciding whether a loaded record may be honored.
 */
final class PreemptMemoryStore {

    /** Record schema version; any other version decodes to null. */
    static final String SCHEMA = "v1";

    /** Stamp cadence and the largest gap between stamp and load that is honored. */
    static final long ALIVE_STAMP_EVERY_MS = 30_000L;
    /**
     * Ten minutes is 600000 ms, or twenty stamp periods.
     */
    static final long MAX_OBSERVATION_GAP_MS = 10 * 60_000L;

    /** Lowercase hex SHA-256 of the key; empty for a null or empty key. */
    static String keyHash(String account) {
        // An empty hash can never pass loadVerdict, which refuses an empty current hash.
        if (account == null || account.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(account.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two lowercase hex digits per byte, high nibble first, keeping leading zeros.
                // Example: byte 0x0A becomes "0a".
                hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            return "";
        }
    }

    /**
     * The load verdict: "OK" or "LATCHED" when every gate holds, otherwise the
     * name of the gate that refused.
     */
    static String loadVerdict(Record rec, String currentKeyHash, long nowMs,
                              long stampMs, String journalDiag,
                              boolean latched) {
        if (rec == null) {
            return "NO_RECORD";
        }
        if (currentKeyHash == null || currentKeyHash.isEmpty()
                || !currentKeyHash.equals(rec.keyHash)) {
            return "K_MISMATCH";
        }
        if (stampMs <= 0L) {
            return "G_NO_STAMP";  // no stamp recorded
        }
        // This is checked before the gap because a negative difference would otherwise pass the
        // gap test.
        if (nowMs < stampMs) {
            return "G_CLOCK";     // stamp lies in the future
        }
        // Example: a stamp at 0 passes at load time 600000 and refuses at 600001.
        if (nowMs - stampMs > MAX_OBSERVATION_GAP_MS) {
            return "G_GAP";       // stamp too old
        }
        // The journal's own refusal code is passed through, so the verdict names the journal gate
        // that refused.
        if (!"OK".equals(journalDiag)) {
            return journalDiag == null ? "J_BAD" : journalDiag;
        }
        return latched ? "LATCHED" : "OK";
    }

    /**
     * Checks the journal for the recorded attempt: it must be the last attempt,
     * present, effect-confirmed, and no other LOCK/UNLOCK attempt may be left
     * unresolved.
     */
    static String journalVerdict(String journalJson, String attemptId,
                                 String recordedAttemptId) {
        if (journalJson == null || attemptId == null || attemptId.isEmpty()) {
            return "J_BAD";
        }
        if (recordedAttemptId == null
                || !attemptId.equals(recordedAttemptId)) {
            return "J_NOT_LAST";
        }
        try {
            JSONArray journal = new JSONArray(journalJson);
            boolean attempted = false;
            boolean confirmed = false;
            boolean nonConfirmedTerminal = false;
            // Later rows for the same attempt overwrite confirmed, so that attempt's last LOCK or
            // UNLOCK row decides.
            for (int i = 0; i < journal.length(); i++) {
                JSONObject row = journal.getJSONObject(i);
                String kind = row.optString("kind", "");
                if (!"LOCK".equals(kind) && !"UNLOCK".equals(kind)) {
                    continue;
                }
                String phase = row.optString("phase", "");
                if (attemptId.equals(row.optString("attemptId", ""))) {
                    attempted = true;
                    confirmed = "EFFECT_CONFIRMED".equals(phase);
                } else if (!"EFFECT_CONFIRMED".equals(phase)
                        && !"CANCELED".equals(phase)) {
                    // Rows of other attempts count as unresolved in any phase but EFFECT_CONFIRMED
                    // or CANCELED, including an empty phase.
                    nonConfirmedTerminal = true;
                }
            }
            // Precedence: missing beats not confirmed, and not confirmed beats unresolved.
            return !attempted ? "J_MISSING"
                    : !confirmed ? "J_NOT_CONFIRMED"
                    : nonConfirmedTerminal ? "J_UNRESOLVED" : "OK";
        } catch (Exception refused) {
            // Malformed JSON and a row that is not an object both land here.
            return "J_BAD";
        }
    }

    /** Any fence install vetoes the memory, except restored HVAC installs. */
    static boolean fenceInstallVetoesMemory(String fenceDiag) {
        // Only HVAC installs made by RESTORED are exempt. A null or non-INSTALL diagnostic never
        // vetoes.
        return fenceDiag != null && fenceDiag.startsWith("INSTALL|")
                && !fenceDiag.startsWith("INSTALL|kind=HVAC_ON|by=RESTORED|")
                && !fenceDiag.startsWith("INSTALL|kind=HVAC_OFF|by=RESTORED|");
    }

    /** The vehicle must be locked, all openings closed, parked and not moving. */
    static String restVerdict(boolean locked, boolean cabinClosed, boolean trunkClosed,
                              boolean hoodClosed, int gearState, boolean speedKnown,
                              double speedKmh) {
        if (!locked) {
            return "R_NOT_LOCKED";
        }
        if (!(cabinClosed && trunkClosed && hoodClosed)) {
            return "R_DOORS";
        }
        if (gearState != 1) {
            return "R_NOT_PARKED";
        }
        // An unknown speed does not refuse; only a known positive speed does.
        if (speedKnown && speedKmh > 0.0) {
            return "R_MOVING";
        }
        return "OK";
    }

    /** One record: key hash, armed bit, attempt id, lock wall time and app version. */
    static final class Record {
        final String keyHash;
        final boolean armed;
        final String attemptId;
        final long lockWallMs;
        final int versionCode;

        Record(String keyHash, boolean armed, String attemptId, long lockWallMs,
               int versionCode) {
            // Nulls become empty strings, so encode never writes "null". decode rejects such a
            // record because both fields must be non-empty.
            this.keyHash = keyHash == null ? "" : keyHash;
            this.armed = armed;
            this.attemptId = attemptId == null ? "" : attemptId;
            this.lockWallMs = lockWallMs;
            this.versionCode = versionCode;
        }

        Record withArmed(boolean nextArmed) {
            return new Record(keyHash, nextArmed, attemptId, lockWallMs, versionCode);
        }

        /** Pipe-separated encoding, prefixed by the schema. */
        String encode() {
            return SCHEMA + "|" + keyHash + "|" + (armed ? "1" : "0")
                    + "|" + attemptId + "|" + lockWallMs + "|" + versionCode;
        }

        /** Decode; null on any deviation from the encoded form. */
        static Record decode(String raw) {
            if (raw == null || raw.isEmpty()) {
                return null;
            }
            // Limit -1 keeps trailing empty fields. A pipe inside the hash or attempt id changes
            // the count and refuses the record.
            String[] f = raw.split("\\|", -1);
            if (f.length != 6 || !SCHEMA.equals(f[0]) || f[1].isEmpty()
                    || f[3].isEmpty()) {
                return null;
            }
            if (!"0".equals(f[2]) && !"1".equals(f[2])) {
                return null;
            }
            long wallMs;
            int code;
            try {
                // Empty or out-of-range numbers throw here and decode to null.
                wallMs = Long.parseLong(f[4]);
                code = Integer.parseInt(f[5]);
            } catch (NumberFormatException e) {
                return null;
            }
            return new Record(f[1], "1".equals(f[2]), f[3], wallMs, code);
        }
    }

    private PreemptMemoryStore() {
    }
}
