package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.core.vnext.VnextAutomationReducer;
import com.cyvovik.bydautolock.core.vnext.VnextCommandAttempt;
import com.cyvovik.bydautolock.core.vnext.VnextControlIntent;
import com.cyvovik.bydautolock.core.vnext.VnextEvidencePacket;

/**
 * Gate pre-payload para destravar automaticamente.
 *
 * A proximidade BLE precisa ser confirmada logo antes da transmissao, nao
 * apenas quando a intencao foi reservada: a tentativa tem de ser a ativa no
 * reducer e a evidencia RSSI do ledger tem de estar dentro de uma janela fixa
 * de frescor. Qualquer falta de prova cancela.
 */
final class VnextAutomaticUnlockTransportPolicy {

    /** Maximum age of the RSSI sample accepted as live proof. */
    private static final long EVIDENCE_FRESH_MS = 15_000L;

    private VnextAutomaticUnlockTransportPolicy() {
    }

    /**
     * Only AUTO_APPROACH unlocks are gated; any other attempt returns false from shouldCancel,
     * which means it is not canceled.
     */
    static boolean isAutomaticUnlock(VnextCommandAttempt attempt) {
        return attempt != null
                && attempt.kind == VnextControlIntent.Kind.UNLOCK
                && attempt.origin == VnextControlIntent.Origin.AUTO_APPROACH;
    }

    static boolean shouldCancel(VnextCommandAttempt attempt,
                                VnextAutomationShadow shadow,
                                boolean liveNearLedger,
                                int liveFilteredRssi,
                                long nowMs) {
        // With Integer.MIN_VALUE as the threshold, the RSSI bound cancels only when the RSSI
        // itself equals MIN_VALUE.
        return shouldCancel(attempt, shadow, liveNearLedger, liveFilteredRssi,
                Integer.MIN_VALUE, nowMs);
    }

    /** @param nearAtRssiThreshold strict lower bound for the filtered RSSI;
     *  equality or below cancels. */
    static boolean shouldCancel(VnextCommandAttempt attempt,
                                VnextAutomationShadow shadow,
                                boolean liveNearLedger,
                                int liveFilteredRssi,
                                int nearAtRssiThreshold,
                                long nowMs) {
        if (!isAutomaticUnlock(attempt)) return false;
        // A missing shadow fails closed.
        if (shadow == null) return true;
        return shouldCancel(attempt, shadow.state(), liveNearLedger, liveFilteredRssi,
                nearAtRssiThreshold, nowMs);
    }

    static boolean shouldCancel(VnextCommandAttempt attempt,
                                VnextAutomationReducer.State state,
                                boolean liveNearLedger,
                                int liveFilteredRssi,
                                long nowMs) {
        return shouldCancel(attempt, state, liveNearLedger, liveFilteredRssi,
                Integer.MIN_VALUE, nowMs);
    }

    static boolean shouldCancel(VnextCommandAttempt attempt,
                                VnextAutomationReducer.State state,
                                boolean liveNearLedger,
                                int liveFilteredRssi,
                                int nearAtRssiThreshold,
                                long nowMs) {
        if (!isAutomaticUnlock(attempt)) return false;
        // The attempt must be the reducer's active UNLOCK, matched by id, and its episode must
        // match both the active episode and the ledger. Otherwise any stale or replaced attempt
        // cancels.
        if (state == null || state.activeAttemptId == null
                || !attempt.attemptId.equals(state.activeAttemptId)
                || state.activeKind != VnextControlIntent.Kind.UNLOCK
                || state.activeEpisodeId != attempt.episodeId
                || state.ledger.episodeId != attempt.episodeId
                || !liveNearLedger) {
            return true;
        }
        VnextEvidencePacket evidence = state.ledger.toEvidence(
                attempt.vin,
                attempt.bindingId,
                nowMs,
                liveFilteredRssi,
                nearAtRssiThreshold);
        // Example: an RSSI observed at 10000 is accepted at now=25000 but cancels at 25001. A
        // timestamp in the future also cancels.
        if (!evidence.near || !evidence.nearFresh || !evidence.approachEvidence
                || !evidence.approachStrengthening
                || evidence.rssiObservedAtMs < 0
                || nowMs < evidence.rssiObservedAtMs
                || nowMs - evidence.rssiObservedAtMs > EVIDENCE_FRESH_MS
                || evidence.filteredRssi <= nearAtRssiThreshold) {
            return true;
        }
        // With valid proximity proof, cancel only on fresh motion.
        if (state.truth.isMovingFresh(nowMs)) return true;
        return false;
    }
}
