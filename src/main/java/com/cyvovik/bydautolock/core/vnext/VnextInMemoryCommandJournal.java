/*
 * Keeps command attempts in memory by intent id and blocks repeated commands with a reservation
 * key built from vin, binding id, episode id and kind. Every public method synchronizes on the
 * journal, so the key set and the attempt map always change together.
 */
package com.cyvovik.bydautolock.core.vnext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class VnextInMemoryCommandJournal implements VnextCommandJournal {
    private final Set<String> reserved = new HashSet<>();
    private final Map<String, VnextCommandAttempt> attempts = new HashMap<>();

    /**
     * Refuses an intent whose id already has an attempt, or whose key another intent still holds;
     * vin V, binding B, episode 5 and kind K give key V|B|5|K. The id test runs first, so a
     * repeated id adds no key.
     */
    @Override
    public synchronized Reservation reserveAndRecord(
            VnextControlIntent intent, VnextCommandAttempt attempt) {
        String reservationKey = intent.vin + "|" + intent.bindingId + "|"
                + intent.episodeId + "|" + intent.kind;
        if (attempts.containsKey(intent.intentId) || !reserved.add(reservationKey)) {
            return Reservation.DUPLICATE;
        }
        attempts.put(intent.intentId, attempt);
        return Reservation.RESERVED;
    }

    @Override
    public synchronized VnextCommandAttempt find(String intentId) {
        return attempts.get(intentId);
    }

    @Override
    public synchronized VnextCommandAttempt transition(
            String intentId, String attemptId,
            VnextCommandAttempt.Phase expectedPhase, VnextCommandAttempt.Phase nextPhase) {
        VnextCommandAttempt current = attempts.get(intentId);
        // Compare-and-set: a wrong attempt id or phase returns null and changes nothing.
        if (current == null || !current.attemptId.equals(attemptId)
                || current.phase != expectedPhase) {
            return null;
        }
        VnextCommandAttempt next = current.transition(nextPhase);
        attempts.put(intentId, next);
        if (VnextCommandAttempt.isTerminal(nextPhase)) {
            // The key is rebuilt from the attempt just stored, so this step must follow the put
            // above.
            String reservationKey = reservationKeyFor(intentId);
            if (reservationKey != null) {
                reserved.remove(reservationKey);
            }
        }
        return next;
    }

    @Override
    public synchronized boolean clearUnknownEffectFence(
            String vin, String bindingId, VnextControlIntent.Kind kind) {
        if (kind == null) {
            return false;
        }
        for (Map.Entry<String, VnextCommandAttempt> entry : attempts.entrySet()) {
            VnextCommandAttempt attempt = entry.getValue();
            if ((attempt.phase != VnextCommandAttempt.Phase.EFFECT_UNKNOWN
                    && attempt.phase != VnextCommandAttempt.Phase.DELIVERY_FAILED)
                    || !same(attempt.vin, vin)
                    || !same(attempt.bindingId, bindingId)
                    || attempt.kind != kind) {
                continue;
            }
            // A DELIVERY_FAILED attempt is first moved to EFFECT_UNKNOWN, so every match reaches
            // CANCELED from that phase.
            if (attempt.phase == VnextCommandAttempt.Phase.DELIVERY_FAILED) {
                attempt = attempt.transition(VnextCommandAttempt.Phase.EFFECT_UNKNOWN);
            }
            // setValue changes no map structure, so the loop over entrySet keeps going.
            entry.setValue(attempt.transition(VnextCommandAttempt.Phase.CANCELED));
        }
        // True even when nothing matched; only a null kind gives false.
        return true;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private String reservationKeyFor(String intentId) {
        VnextCommandAttempt attempt = attempts.get(intentId);
        if (attempt == null) {
            return null;
        }
        return attempt.vin + "|" + attempt.bindingId + "|"
                + attempt.episodeId + "|" + attempt.kind;
    }

    public synchronized int reservationCount() {
        return reserved.size();
    }

    public synchronized int attemptCount() {
        return attempts.size();
    }
}
