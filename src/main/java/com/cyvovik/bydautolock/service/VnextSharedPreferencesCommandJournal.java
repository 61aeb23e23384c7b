/*
 * Keeps an in-memory journal of command attempts keyed by intent id, mirrored into
 * SharedPreferences as a JSON array plus a string set of every intent id ever seen. Reservation,
 * transition and fence clearing change the maps, call persist(), and put the prior entries back
 * when the commit fails; recovery and trimming instead mark the journal unhealthy. A reservation
 * key built from vin, binding, episode and kind blocks a second intent for the same target while
 * an attempt holds it, and terminal transitions or cancellation release it, but seen intent ids
 * are never released. Unreadable storage or an illegal phase move sets healthy to false, after
 * which reservation, recovery and fence clearing refuse to act.
 */
package com.cyvovik.bydautolock.service;

import android.content.SharedPreferences;

import com.cyvovik.bydautolock.core.vnext.VnextCommandAttempt;
import com.cyvovik.bydautolock.core.vnext.VnextCommandJournal;
import com.cyvovik.bydautolock.core.vnext.VnextControlIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Command journal persisted in SharedPreferences; each change is committed before it takes effect. */
public final class VnextSharedPreferencesCommandJournal implements VnextCommandJournal {
    private static final String RECORDS_KEY = "records";
    private static final String INTENT_TOMBSTONES_KEY = "intent_tombstones";
    /**
     * Trimming removes only CANCELED or EFFECT_CONFIRMED rows, so the journal can stay above this
     * size when too few rows qualify.
     */
    private static final int MAX_RECORDS = 512;

    private final SharedPreferences preferences;
    private final Map<String, VnextCommandAttempt> attempts = new HashMap<>();
    /**
     * Intent id to the reservation key it still holds; an intent with no entry here has released
     * its key.
     */
    private final Map<String, String> reservationKeysByIntent = new HashMap<>();
    /**
     * Keys currently blocking new reservations; kept equal to the values of
     * reservationKeysByIntent by every method that edits either.
     */
    private final Set<String> reservedKeys = new HashSet<>();
    /**
     * Every intent id ever recorded, including trimmed rows, stored as tombstones so a reused
     * intent id is still rejected after a restart.
     */
    private final Set<String> seenIntentIds = new HashSet<>();
    private boolean healthy = true;

    public VnextSharedPreferencesCommandJournal(SharedPreferences preferences) {
        if (preferences == null) throw new IllegalArgumentException("preferences required");
        this.preferences = preferences;
        // Load failures do not throw from the constructor; they leave the journal unhealthy.
        load();
    }

    @Override
    public synchronized Reservation reserveAndRecord(VnextControlIntent intent, VnextCommandAttempt attempt) {
        // Unhealthy state and null arguments are reported as DUPLICATE, the same result as a real
        // duplicate.
        if (!healthy || intent == null || attempt == null) return Reservation.DUPLICATE;
        String key = reservationKey(intent);
        // A target key already held, a live attempt for this intent id, or a tombstoned id each
        // counts as a duplicate.
        if (reservedKeys.contains(key) || attempts.containsKey(intent.intentId)
                || seenIntentIds.contains(intent.intentId)) {
            return Reservation.DUPLICATE;
        }
        reservedKeys.add(key);
        reservationKeysByIntent.put(intent.intentId, key);
        attempts.put(intent.intentId, attempt);
        seenIntentIds.add(intent.intentId);
        // RESERVED is returned only after the commit succeeds; a failed commit undoes all four
        // additions so memory matches storage.
        if (!persist()) {
            attempts.remove(intent.intentId);
            reservationKeysByIntent.remove(intent.intentId);
            reservedKeys.remove(key);
            seenIntentIds.remove(intent.intentId);
            return Reservation.DUPLICATE;
        }
        // Trimming runs after the reservation is stored, so a failed trim write marks the journal
        // unhealthy but still returns RESERVED.
        trimIfNeeded();
        return Reservation.RESERVED;
    }

    @Override
    public synchronized VnextCommandAttempt find(String intentId) {
        return attempts.get(intentId);
    }

    public synchronized boolean isHealthy() {
        return healthy;
    }

    /**
     * Moves attempts left unfinished by a previous process to EFFECT_UNKNOWN and returns how many
     * were changed. Attempts in other phases are left untouched.
     */
    public synchronized int recoverUnfinished() {
        if (!healthy) return 0;
        int changed = 0;
        // Every unfinished phase here maps to EFFECT_UNKNOWN with its reservation left in place,
        // so the same target stays blocked until the fence is cleared.
        for (Map.Entry<String, VnextCommandAttempt> entry : attempts.entrySet()) {
            VnextCommandAttempt attempt = entry.getValue();
            VnextCommandAttempt.Phase target = null;
            if (attempt.phase == VnextCommandAttempt.Phase.DISPATCH_PLANNED) {
                target = VnextCommandAttempt.Phase.EFFECT_UNKNOWN;
            } else if (attempt.phase == VnextCommandAttempt.Phase.SENT_UNKNOWN
                    || attempt.phase == VnextCommandAttempt.Phase.DELIVERY_ACKED
                    || attempt.phase == VnextCommandAttempt.Phase.DELIVERY_FAILED) {
                target = VnextCommandAttempt.Phase.EFFECT_UNKNOWN;
            }
            if (target == null) continue;
            try {
                entry.setValue(attempt.transition(target));
                if (target != VnextCommandAttempt.Phase.EFFECT_UNKNOWN) {
                    String key = reservationKeysByIntent.remove(entry.getKey());
                    if (key != null) reservedKeys.remove(key);
                }
                changed++;
            } catch (IllegalStateException ignored) {
                // An illegal move stops recovery without writing anything and disables the
                // journal.
                healthy = false;
                return changed;
            }
        }
        // Only changed state is written; there is no rollback, so a failed commit disables the
        // journal.
        if (changed > 0 && !persist()) healthy = false;
        return changed;
    }

    @Override
    public synchronized VnextCommandAttempt transition(String intentId, String attemptId,
            VnextCommandAttempt.Phase expectedPhase, VnextCommandAttempt.Phase nextPhase) {
        VnextCommandAttempt current = attempts.get(intentId);
        // Acts as a compare-and-set: a stale caller with another attempt id or an outdated
        // expected phase gets null and changes nothing.
        if (current == null || attemptId == null || !attemptId.equals(current.attemptId)
                || current.phase != expectedPhase) {
            return null;
        }
        VnextCommandAttempt next;
        try {
            next = current.transition(nextPhase);
        } catch (IllegalStateException ignored) {
            return null;
        }
        attempts.put(intentId, next);
        String removedReservation = null;
        // Reaching a terminal phase frees the target key for a new intent.
        if (VnextCommandAttempt.isTerminal(nextPhase)) {
            removedReservation = reservationKeysByIntent.remove(intentId);
            if (removedReservation != null) reservedKeys.remove(removedReservation);
        }
        // On a failed commit the old attempt and any released key are restored, and null signals
        // the caller that nothing changed.
        if (!persist()) {
            attempts.put(intentId, current);
            if (removedReservation != null) {
                reservationKeysByIntent.put(intentId, removedReservation);
                reservedKeys.add(removedReservation);
            }
            return null;
        }
        return next;
    }

    /**
     * Builds a new list on each call.
     */
    public synchronized List<VnextCommandAttempt> unknownEffectAttempts() {
        List<VnextCommandAttempt> rows = new ArrayList<>();
        for (VnextCommandAttempt attempt : attempts.values()) {
            if (attempt.phase == VnextCommandAttempt.Phase.EFFECT_UNKNOWN) rows.add(attempt);
        }
        return rows;
    }

    /**
     * Cancels unknown-effect and failed-delivery attempts for the given vehicle, binding and kind and
     * releases their reservations; their intent ids stay recorded as seen.
     */
    @Override
    public synchronized boolean clearUnknownEffectFence(String vin, String bindingId,
            VnextControlIntent.Kind kind) {
        if (!healthy || kind == null) return false;
        List<String> cleared = new ArrayList<>();
        Map<String, VnextCommandAttempt> rollbackAttempts = new HashMap<>();
        Map<String, String> rollbackReservations = new HashMap<>();
        for (Map.Entry<String, VnextCommandAttempt> entry : attempts.entrySet()) {
            VnextCommandAttempt attempt = entry.getValue();
            // Matches EFFECT_UNKNOWN and DELIVERY_FAILED rows whose vin and binding are equal,
            // with null equal to null, and whose kind is the same.
            if ((attempt.phase != VnextCommandAttempt.Phase.EFFECT_UNKNOWN
                    && attempt.phase != VnextCommandAttempt.Phase.DELIVERY_FAILED)
                    || !same(attempt.vin, vin) || !same(attempt.bindingId, bindingId)
                    || attempt.kind != kind) {
                continue;
            }
            try {
                // Originals are captured before transitioning so a failed commit can restore them.
                rollbackAttempts.put(entry.getKey(), attempt);
                String reservation = reservationKeysByIntent.get(entry.getKey());
                if (reservation != null) rollbackReservations.put(entry.getKey(), reservation);
                // DELIVERY_FAILED is cancelled in two steps, passing through EFFECT_UNKNOWN before
                // CANCELED.
                if (attempt.phase == VnextCommandAttempt.Phase.DELIVERY_FAILED) {
                    attempt = attempt.transition(VnextCommandAttempt.Phase.EFFECT_UNKNOWN);
                }
                entry.setValue(attempt.transition(VnextCommandAttempt.Phase.CANCELED));
                cleared.add(entry.getKey());
            } catch (IllegalStateException ignored) {
                healthy = false;
                return false;
            }
        }
        // No matching row counts as success and skips the write.
        if (cleared.isEmpty()) return true;
        for (String intentId : cleared) {
            String reservation = reservationKeysByIntent.remove(intentId);
            if (reservation != null) reservedKeys.remove(reservation);
        }
        // A failed commit restores each cleared attempt and its key and reports false.
        if (!persist()) {
            for (Map.Entry<String, VnextCommandAttempt> restored : rollbackAttempts.entrySet()) {
                attempts.put(restored.getKey(), restored.getValue());
            }
            for (Map.Entry<String, String> restored : rollbackReservations.entrySet()) {
                String reservation = restored.getValue();
                if (reservation != null) {
                    reservationKeysByIntent.put(restored.getKey(), reservation);
                    reservedKeys.add(reservation);
                }
            }
            return false;
        }
        return true;
    }

    private static boolean same(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    /** Highest episode id among recorded attempts, or 0 when there is none. */
    public synchronized long maxEpisodeId() {
        // Starting at 0 means restored rows with the default episode id of -1 never raise the
        // result.
        long max = 0L;
        for (VnextCommandAttempt attempt : attempts.values()) {
            if (attempt.episodeId > max) max = attempt.episodeId;
        }
        return max;
    }

    private String reservationKey(VnextControlIntent intent) {
        // For example vin V1, binding B, episode 7 and a kind named K give V1|B|7|K; string
        // concatenation renders a null part as null.
        return intent.vin + '|' + intent.bindingId + '|' + intent.episodeId
                + '|' + intent.kind;
    }

    private void load() {
        // A missing records key reads as an empty array, giving an empty healthy journal.
        String raw = preferences.getString(RECORDS_KEY, "[]");
        boolean cleanedTerminalReservation = false;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                VnextControlIntent.Kind kind = VnextControlIntent.Kind.valueOf(
                        item.getString("kind"));
                VnextCommandAttempt.Phase phase = VnextCommandAttempt.Phase.valueOf(
                        item.getString("phase"));
                VnextControlIntent.Origin origin;
                try {
                    // A missing or unrecognised origin falls back to SYSTEM, whereas an unknown
                    // kind or phase throws and disables the whole journal.
                    origin = VnextControlIntent.Origin.valueOf(item.optString(
                            "origin", VnextControlIntent.Origin.SYSTEM.name()));
                } catch (IllegalArgumentException ignored) {
                    origin = VnextControlIntent.Origin.SYSTEM;
                }
                // Missing vin and binding restore as empty strings, missing episode and credential
                // generation as -1.
                VnextCommandAttempt attempt = VnextCommandAttempt.restore(
                        item.getString("attemptId"), item.getString("intentId"), kind,
                        origin, item.optString("vin", ""),
                        item.optString("bindingId", ""), item.optLong("episodeId", -1L),
                        item.optLong("credentialGeneration", -1L), phase);
                attempts.put(attempt.intentId, attempt);
                seenIntentIds.add(attempt.intentId);
                // persist() leaves this field out for rows without a key, so optString returns an
                // empty string for them.
                String key = item.optString("reservationKey", "");
                // The key is kept for EFFECT_UNKNOWN whether or not isTerminal counts it, so an
                // unknown effect still blocks its target after a restart.
                if (!key.isEmpty() && (phase == VnextCommandAttempt.Phase.EFFECT_UNKNOWN
                        || !VnextCommandAttempt.isTerminal(phase))) {
                    reservedKeys.add(key);
                    reservationKeysByIntent.put(attempt.intentId, key);
                } else if (!key.isEmpty()) {
                    cleanedTerminalReservation = true;
                }
            }
            Set<String> tombstones = preferences.getStringSet(
                    INTENT_TOMBSTONES_KEY, Collections.emptySet());
            // Tombstones add ids of rows trimmed earlier, which no longer appear in the records.
            if (tombstones != null) seenIntentIds.addAll(tombstones);
            // Rewrite the records so reservation keys of terminal attempts are dropped from storage.
            if (cleanedTerminalReservation && !persist()) healthy = false;
        } catch (Exception ignored) {
            // Unreadable stored state marks the journal unhealthy instead of being reset.
            healthy = false;
        }
    }

    private boolean persist() {
        try {
            JSONArray array = new JSONArray();
            for (VnextCommandAttempt attempt : attempts.values()) {
                JSONObject item = new JSONObject();
                item.put("attemptId", attempt.attemptId);
                item.put("intentId", attempt.intentId);
                item.put("kind", attempt.kind.name());
                item.put("origin", attempt.origin.name());
                item.put("phase", attempt.phase.name());
                item.put("vin", attempt.vin);
                item.put("bindingId", attempt.bindingId);
                item.put("episodeId", attempt.episodeId);
                item.put("credentialGeneration", attempt.credentialGeneration);
                // A null value removes the field from the org.json object, so released
                // reservations are not written.
                item.put("reservationKey",
                        reservationKeysByIntent.get(attempt.intentId));
                array.put(item);
            }
            // commit() so the write is on disk before the caller proceeds.
            return preferences.edit()
                    .putString(RECORDS_KEY, array.toString())
                    .putStringSet(INTENT_TOMBSTONES_KEY, new HashSet<>(seenIntentIds))
                    .commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Walks rows in HashMap iteration order, not by age.
     */
    private void trimIfNeeded() {
        if (attempts.size() <= MAX_RECORDS) return;
        Iterator<Map.Entry<String, VnextCommandAttempt>> iterator = attempts.entrySet().iterator();
        while (attempts.size() > MAX_RECORDS && iterator.hasNext()) {
            Map.Entry<String, VnextCommandAttempt> entry = iterator.next();
            // Only CANCELED or EFFECT_CONFIRMED rows are dropped; their ids stay in seenIntentIds
            // and stay rejected.
            if (entry.getValue().phase == VnextCommandAttempt.Phase.CANCELED
                    || entry.getValue().phase == VnextCommandAttempt.Phase.EFFECT_CONFIRMED) {
                String key = reservationKeysByIntent.remove(entry.getKey());
                if (key != null) reservedKeys.remove(key);
                iterator.remove();
            }
        }
        // The trim already happened in memory, so a failed commit disables the journal instead of
        // undoing it.
        if (!persist()) healthy = false;
    }
}
