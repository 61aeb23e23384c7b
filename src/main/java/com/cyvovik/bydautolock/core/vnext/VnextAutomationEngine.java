/*
 * Runs one synchronized automation flow over a reducer and a command gateway. Each event or
 * submission is first reduced to a new state. An allowed candidate is then reserved in the
 * gateway, accepted back into the reducer, and only after that handed to the sink. Callers report
 * the attempt's later progress through the mark, cancel and confirm methods, which move its
 * gateway phase and, for most, the reducer state as well. Attempts that end in an unknown effect
 * or a failed delivery leave an automatic-retry fence keyed by vin, binding and kind; the fence
 * holds automatic candidates of that kind until a contradicting readback, a confirmed effect, an
 * audio Bluetooth connection or a new episode releases it through the gateway. Fence activity goes
 * into a bounded log that drainFenceEvents empties.
 */
package com.cyvovik.bydautolock.core.vnext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Composes the reducer and the command gateway. All public operations are
 * synchronized on the engine.
 */
public final class VnextAutomationEngine {

    /**
     * The engine never edits a state itself; every state it stores comes back from a reduce,
     * beginManual or beginAutomatic call on this reducer.
     */
    private final VnextAutomationReducer reducer;
    private final VnextCommandGateway gateway;
    /**
     * Replaced only with reducer results. Several paths compute a reduction but keep the old state
     * when the gateway or the reducer does not confirm the step.
     */
    private VnextAutomationReducer.State state;
    private final CommandSink sink;
    /**
     * Null means no gate, so automatic candidates go straight to reservation.
     */
    private TransportPreflight transportPreflight;

    /**
     * Called synchronously, inside the engine's monitor, once an attempt has
     * been reserved by the gateway and accepted by the reducer.
     */
    public interface CommandSink {
        /**
         * Java monitors are reentrant, so the sink may call back into markSent or other engine
         * methods on the same thread. A RuntimeException thrown here makes the engine abort the
         * attempt.
         */
        void onReserved(VnextCommandAttempt reservation);
    }

    /**
     * Optional gate for automatic candidates, evaluated in {@code dispatch}
     * before {@code reserveApproved}. Returns null to allow, or a reason to
     * HOLD; on a hold the engine rejects the candidate in the reducer so
     * nothing reaches the gateway.
     */
    public interface TransportPreflight {
        /**
         * A RuntimeException thrown here is caught by dispatch and becomes a hold whose reason is
         * PREFLIGHT_ERROR_ followed by the exception's simple class name, for example
         * PREFLIGHT_ERROR_IllegalStateException.
         */
        String holdReason(VnextControlIntent candidate, long nowMs);
    }

    /**
     * Passing null removes the gate. The setter shares the monitor with dispatch, so a change
     * takes effect from the next dispatch.
     */
    public synchronized void setTransportPreflight(TransportPreflight preflight) {
        this.transportPreflight = preflight;
    }

    // Passed into policy contexts; updated through updateConfiguration.
    private boolean audioBtConfigured;

    /**
     * Starts with audio Bluetooth treated as not configured until updateConfiguration says
     * otherwise.
     */
    public VnextAutomationEngine(
            VnextAutomationReducer reducer,
            VnextCommandGateway gateway,
            VnextAutomationReducer.State initialState,
            CommandSink commandSink) {
        this(reducer, gateway, initialState, commandSink, false);
    }

    public VnextAutomationEngine(
            VnextAutomationReducer reducer,
            VnextCommandGateway gateway,
            VnextAutomationReducer.State initialState,
            CommandSink commandSink,
            boolean audioBtConfigured) {
        // All four collaborators are mandatory; only audioBtConfigured has a default.
        if (reducer == null || gateway == null || initialState == null || commandSink == null) {
            throw new IllegalArgumentException("engine dependencies required");
        }
        this.reducer = reducer;
        this.gateway = gateway;
        this.state = initialState;
        this.sink = commandSink;
        this.audioBtConfigured = audioBtConfigured;
    }

    /**
     * Runs one event through the reducer and the fence bookkeeping. Then, only for a candidate the
     * reducer allowed, it runs the fence check, the preflight, the gateway reservation, the
     * reducer acceptance and the sink hand-off. Any refusal before acceptance rejects the
     * candidate back into the reducer so it is not left pending.
     */
    public synchronized VnextAutomationReducer.Result dispatch(VnextAutomationReducer.Event event) {
        // The lock-belief check, the readback reference check and the episode rollover check all
        // compare against this pre-reduction state.
        VnextAutomationReducer.State stateBeforeDispatch = state;
        VnextAutomationReducer.Result decided = reducer.reduce(state, event);
        state = decided.state;
        // A true-to-false change of lockedThisEpisode is logged as LOCK_BELIEF_RELEASED, with a
        // cause derived only from the event kind.
        if (stateBeforeDispatch != null
                && stateBeforeDispatch.lockedThisEpisode
                && !state.lockedThisEpisode) {
            noteFence("LOCK_BELIEF_RELEASED", VnextControlIntent.Kind.LOCK,
                    lockBeliefReleaseCause(event),
                    event == null ? 0L : event.atMs);
        }
        // A readback counts only when three things hold: it is a truth event, the reducer returned
        // a different state object, and at least one of its facts was observed at or after the
        // readback request started.
        boolean causalReadbackAccepted =
                event != null
                        && (event.kind == VnextAutomationReducer.EventKind.VEHICLE_TRUTH
                        || event.kind == VnextAutomationReducer.EventKind.HVAC_TRUTH)
                        && decided.state != stateBeforeDispatch
                        && isCausallyBoundReadback(event);
        if (causalReadbackAccepted) {
            clearContradictedAutomaticRetryFence(
                    stateBeforeDispatch,
                    event,
                    decided.state
            );
        }
        // Called whether or not the readback was accepted; the method itself decides whether an
        // HVAC readback went unused while a climate fence is in force.
        noteUnusedClimateReadback(event, causalReadbackAccepted, decided.decision);
        // An audio Bluetooth connection releases UNLOCK fences at the event
        // itself; other fences are left in place.
        if (event != null
                && event.kind == VnextAutomationReducer.EventKind.AUDIO_BT
                && event.flag
                && !automaticRetryBlocks.isEmpty()) {
            releaseFencesOnBoarding(event.atMs);
        }
        // Episode rollover: fences from earlier episodes are released
        // according to releaseFencesOnNewEpisode.
        if (stateBeforeDispatch != null
                && state.ledger.episodeId > stateBeforeDispatch.ledger.episodeId
                && !automaticRetryBlocks.isEmpty()) {
            // Only a strictly larger ledger episode id counts as a rollover. The new id is the
            // cutoff, so fences recorded at that episode or later survive.
            releaseFencesOnNewEpisode(state.ledger.episodeId,
                    event == null ? 0L : event.atMs);
        }
        // Nothing more to do unless the reducer produced a candidate and allowed it; a held or
        // rejected decision is returned exactly as the reducer made it.
        if (decided.candidate == null
                || decided.decision.disposition != VnextDecision.Disposition.ALLOW) {
            return decided;
        }

        // Manual candidates skip both the retry fence and the preflight below; only automatic ones
        // are gated.
        if (!decided.candidate.isManual()) {
            // The key is vin|binding|kind, so a fence on one kind never blocks a different kind
            // for the same binding.
            if (automaticRetryBlocks.contains(automaticRetryKey(decided.candidate))) {
                // The reducer has already allowed this candidate, so it is rejected back before
                // the hold is returned; otherwise the reducer would keep expecting an acceptance.
                VnextAutomationReducer.Result cleared = reducer.reduce(
                        state,
                        VnextAutomationReducer.Event.commandRejected(
                                decided.candidate.intentId,
                                decided.candidate.episodeId,
                                decided.candidate.credentialGeneration,
                                event.atMs
                        )
                );
                state = cleared.state;
                // Logged at most once per run of the same kind; see lastBlockedKind.
                noteBlocked(decided.candidate.kind, event.atMs);
                // The caller gets the reducer's candidate data together with the post-rejection
                // state and a hold in place of the allow.
                return decided.withoutMutation(
                        state,
                        VnextDecision.hold("AUTO_RETRY_BLOCKED_EFFECT_UNKNOWN")
                );
            }
        }

        // Availability preflight, automatic candidates only. A hold rejects
        // the candidate in the reducer and nothing reaches the gateway.
        String preflightHold = null;
        if (transportPreflight != null && !decided.candidate.isManual()) {
            try {
                preflightHold = transportPreflight.holdReason(
                        decided.candidate,
                        event == null ? 0L : event.atMs
                );
            } catch (RuntimeException e) {
                preflightHold = "PREFLIGHT_ERROR_"
                        + e.getClass().getSimpleName();
            }
        }
        if (preflightHold != null) {
            // This is the same rejection as on the fence path, so the reducer drops the candidate.
            // The hold carries the preflight's reason verbatim.
            VnextAutomationReducer.Result rejected = reducer.reduce(
                    state,
                    VnextAutomationReducer.Event.commandRejected(
                            decided.candidate.intentId,
                            decided.candidate.episodeId,
                            decided.candidate.credentialGeneration,
                            event == null ? 0L : event.atMs
                    )
            );
            state = rejected.state;
            return decided.withoutMutation(
                    state,
                    VnextDecision.hold(preflightHold)
            );
        }

        // Reservation happens only after every local gate has passed, so a held candidate never
        // occupies the gateway.
        VnextCommandGateway.Result reservation =
                gateway.reserveApproved(decided.candidate);
        // A gateway refusal rejects the candidate in the reducer and is reported with no candidate
        // and the gateway's own decision.
        if (reservation.decision.disposition != VnextDecision.Disposition.ALLOW) {
            VnextAutomationReducer.Result rejected = reducer.reduce(
                    state,
                    VnextAutomationReducer.Event.commandRejected(
                            decided.candidate.intentId,
                            decided.candidate.episodeId,
                            decided.candidate.credentialGeneration,
                            event.atMs
                    )
            );
            state = rejected.state;
            return VnextAutomationReducer.Result.finalized(
                    state,
                    null,
                    reservation.decision
            );
        }
        // The gateway's attempt id is fed back so the reducer can record it as the active attempt.
        VnextAutomationReducer.Result accepted = reducer.reduce(
                state,
                VnextAutomationReducer.Event.commandAccepted(
                        decided.candidate.intentId,
                        reservation.attempt.attemptId,
                        decided.candidate.episodeId,
                        decided.candidate.credentialGeneration,
                        event.atMs
                )
        );
        state = accepted.state;
        // Without an in-flight command carrying exactly this attempt id, the sink is never called
        // and a hold is returned instead.
        if (!state.commandInFlight
                || !reservation.attempt.attemptId.equals(state.activeAttemptId)) {
            return decided.withoutMutation(
                    state,
                    VnextDecision.hold("COMMAND_ACCEPT_STATE_MISMATCH")
            );
        }
        // A throwing sink is unwound through abortDispatch, and the caller sees
        // DISPATCH_SINK_FAILED with no candidate.
        try {
            sink.onReserved(reservation.attempt);
        } catch (RuntimeException ignored) {
            abortDispatch(reservation.attempt, event.atMs);
            return VnextAutomationReducer.Result.finalized(
                    state,
                    null,
                    VnextDecision.reject("DISPATCH_SINK_FAILED")
            );
        }
        // On success the reducer's candidate and decision are returned with the state after
        // acceptance.
        return VnextAutomationReducer.Result.finalized(
                state,
                decided.candidate,
                decided.decision
        );
    }

    /**
     * Returns the current state reference under the monitor; later calls replace the field rather
     * than changing this reference.
     */
    public synchronized VnextAutomationReducer.State state() {
        return state;
    }

    /**
     * The engine keeps its own copy of audioBtConfigured for the policy contexts it builds. It
     * forwards all five settings to the reducer in the same synchronized call, so both sides
     * change together.
     */
    public synchronized void updateConfiguration(
            int unlockRssi,
            int lockRssi,
            boolean audioBtConfigured,
            boolean autoUnlockEnabled,
            boolean autoLockEnabled) {
        this.audioBtConfigured = audioBtConfigured;
        reducer.updateConfiguration(
                unlockRssi,
                lockRssi,
                audioBtConfigured,
                autoUnlockEnabled,
                autoLockEnabled
        );
    }

    public synchronized VnextAutomationReducer.Result preview(
            VnextAutomationReducer.Event event) {
        // Despite the name, the reducer's new state is kept, except that an allowed candidate is
        // rejected again in the reducer so none is left accepted. No gateway call, sink call or
        // fence handling happens here.
        VnextAutomationReducer.Result result = reducer.reduce(state, event);
        state = result.state;
        if (result.candidate != null
                && result.decision.disposition == VnextDecision.Disposition.ALLOW) {
            state = reducer.reduce(
                    state,
                    VnextAutomationReducer.Event.commandRejected(
                            result.candidate.intentId,
                            result.candidate.episodeId,
                            result.candidate.credentialGeneration,
                            event == null ? 0L : event.atMs
                    )
            ).state;
        }
        // The returned result still reports the reducer's candidate and ALLOW, even though the
        // stored state has already had that candidate rejected.
        return result;
    }

    /**
     * Manual path: the gateway runs its policy on the candidate first, beginManual then records
     * the attempt, and the sink is called last. No retry fence or preflight applies.
     */
    public synchronized VnextAutomationReducer.Result submitManual(
            VnextControlIntent candidate,
            VnextVehicleTruth truth,
            VnextEvidencePacket evidence,
            long nowMs) {
        // This refusal mutates nothing; the current state is returned as it is.
        if (candidate == null || !candidate.isManual()) {
            return VnextAutomationReducer.Result.withoutMutation(
                    state,
                    VnextDecision.reject("MANUAL_ORIGIN_REQUIRED")
            );
        }
        // The policy context is built from the current state and the engine's audioBtConfigured
        // copy. It carries the candidate's own credential generation and the ledger's episode id.
        VnextCommandGateway.Result reservation = gateway.submit(
                candidate,
                truth,
                evidence,
                new VnextPolicy.Context(
                        state.commandInFlight,
                        false,
                        state.unlockedThisEpisode,
                        state.lockedThisEpisode,
                        audioBtConfigured,
                        true,
                        true,
                        candidate.credentialGeneration,
                        state.ledger.episodeId
                ),
                nowMs
        );
        if (reservation.decision.disposition != VnextDecision.Disposition.ALLOW) {
            return VnextAutomationReducer.Result.withoutMutation(
                    state,
                    reservation.decision
            );
        }
        // A reducer refusal is returned as it is, and the stored state is not replaced.
        VnextAutomationReducer.Result accepted = reducer.beginManual(
                state,
                candidate,
                reservation.attempt.attemptId,
                nowMs
        );
        if (accepted.decision.disposition != VnextDecision.Disposition.ALLOW) {
            return accepted;
        }
        state = accepted.state;
        // Same acceptance check as in dispatch: the reducer must now show this attempt as the
        // in-flight one before the sink hears of it.
        if (!state.commandInFlight
                || !reservation.attempt.attemptId.equals(state.activeAttemptId)) {
            return VnextAutomationReducer.Result.withoutMutation(
                    state,
                    VnextDecision.hold("COMMAND_ACCEPT_STATE_MISMATCH")
            );
        }
        try {
            sink.onReserved(reservation.attempt);
        } catch (RuntimeException ignored) {
            abortDispatch(reservation.attempt, nowMs);
            return VnextAutomationReducer.Result.finalized(
                    state,
                    null,
                    VnextDecision.reject("DISPATCH_SINK_FAILED")
            );
        }
        // The decision returned is the gateway's, not the reducer's.
        return VnextAutomationReducer.Result.finalized(
                state,
                candidate,
                reservation.decision
        );
    }

    /**
     * Automatic HVAC_ON path outside dispatch. Local gates run in a fixed order: origin and kind,
     * retry fence, in-flight command, episode shape, then HVAC already on. After them come the
     * gateway policy, beginAutomatic and the sink.
     */
    public synchronized VnextAutomationReducer.Result submitAutomaticClimateOn(
            VnextControlIntent candidate,
            VnextVehicleTruth truth,
            VnextEvidencePacket evidence,
            long nowMs) {
        if (candidate == null
                || candidate.kind != VnextControlIntent.Kind.HVAC_ON
                || candidate.origin != VnextControlIntent.Origin.AUTO_APPROACH) {
            return VnextAutomationReducer.Result.withoutMutation(
                    state,
                    VnextDecision.reject("AUTOMATIC_CLIMATE_CONTEXT_REQUIRED")
            );
        }
        // Checked before any gateway call, so a fenced climate request costs nothing and changes
        // nothing.
        if (automaticRetryBlocks.contains(automaticRetryKey(candidate))) {
            return VnextAutomationReducer.Result.withoutMutation(
                    state,
                    VnextDecision.hold("AUTO_RETRY_BLOCKED_EFFECT_UNKNOWN")
            );
        }
        if (state.commandInFlight) {
            return VnextAutomationReducer.Result.withoutMutation(
                    state,
                    VnextDecision.hold("COMMAND_IN_FLIGHT")
            );
        }
        // Climate is only started inside an episode that has unlocked and not yet locked. For
        // example, unlocked=true with locked=true holds.
        if (!state.unlockedThisEpisode || state.lockedThisEpisode) {
            return VnextAutomationReducer.Result.withoutMutation(
                    state,
                    VnextDecision.hold("AUTO_CLIMATE_EPISODE_REQUIRED")
            );
        }
        // Authoritative truth already showing HVAC on needs no attempt.
        if (truth != null
                && truth.isHvacTruthAuthoritative(nowMs)
                && truth.hvac.value == VnextVehicleTruth.HvacState.ON) {
            return VnextAutomationReducer.Result.withoutMutation(
                    state,
                    VnextDecision.hold("HVAC_ALREADY_ON")
            );
        }
        VnextCommandGateway.Result reservation = gateway.submit(
                candidate,
                truth,
                evidence,
                new VnextPolicy.Context(
                        state.commandInFlight,
                        false,
                        state.unlockedThisEpisode,
                        state.lockedThisEpisode,
                        audioBtConfigured,
                        true,
                        true,
                        audioBtConfigured,
                        candidate.credentialGeneration,
                        state.ledger.episodeId
                ),
                nowMs
        );
        if (reservation.decision.disposition != VnextDecision.Disposition.ALLOW) {
            return VnextAutomationReducer.Result.withoutMutation(
                    state,
                    reservation.decision
            );
        }
        // beginAutomatic records the reserved attempt; a refusal is returned without replacing the
        // state.
        VnextAutomationReducer.Result accepted =
                reducer.beginAutomatic(
                        state,
                        candidate,
                        reservation.attempt.attemptId,
                        nowMs
                );
        if (accepted.decision.disposition != VnextDecision.Disposition.ALLOW) {
            return accepted;
        }
        state = accepted.state;
        // A throwing sink is unwound through abortDispatch, as in dispatch.
        try {
            sink.onReserved(reservation.attempt);
        } catch (RuntimeException ignored) {
            abortDispatch(reservation.attempt, nowMs);
            return VnextAutomationReducer.Result.finalized(
                    state,
                    null,
                    VnextDecision.reject("DISPATCH_SINK_FAILED")
            );
        }
        return VnextAutomationReducer.Result.finalized(
                state,
                candidate,
                reservation.decision
        );
    }

    /**
     * Moves the active attempt from DISPATCH_PLANNED to SENT_UNKNOWN in the gateway only; the
     * reducer is not told. False means the attempt is not active or the gateway refused the move.
     */
    public synchronized boolean markSent(VnextCommandAttempt attempt) {
        return isActiveAttempt(attempt)
                && transitionFrom(
                attempt,
                VnextCommandAttempt.Phase.DISPATCH_PLANNED,
                VnextCommandAttempt.Phase.SENT_UNKNOWN
        ) != null;
    }

    /**
     * Cancels the active attempt while it is still DISPATCH_PLANNED, through
     * an ordinary reducer CommandCanceled.
     */
    public synchronized boolean cancelBeforeTransport(
            VnextCommandAttempt attempt,
            long atMs) {
        // Both the attempt id and the intent id must match the reducer's active command. A stale
        // attempt object returns false without touching anything.
        if (attempt == null
                || !state.commandInFlight
                || !attempt.attemptId.equals(state.activeAttemptId)
                || !attempt.intentId.equals(state.activeIntentId)) {
            return false;
        }
        // The gateway's copy decides the phase. Only an attempt still DISPATCH_PLANNED there can
        // be canceled, so an attempt already sent returns false.
        VnextCommandAttempt current = gateway.find(attempt.intentId);
        if (current == null
                || !current.attemptId.equals(attempt.attemptId)
                || current.phase != VnextCommandAttempt.Phase.DISPATCH_PLANNED) {
            return false;
        }
        // The reduction is computed first but stored only after the gateway also moves the attempt
        // to CANCELED. A failed gateway move therefore leaves the engine state as it was.
        VnextAutomationReducer.Result decided = reducer.reduce(
                state,
                VnextAutomationReducer.Event.commandCanceled(
                        attempt.intentId,
                        attempt.attemptId,
                        attempt.episodeId,
                        attempt.credentialGeneration,
                        atMs
                )
        );
        // COMMAND_STATE_UPDATED is the reducer reason this engine treats as acceptance of a
        // command event; any other reason counts as a refusal.
        if (!"COMMAND_STATE_UPDATED".equals(decided.decision.reason)
                || gateway.transition(
                attempt.intentId,
                attempt.attemptId,
                current.phase,
                VnextCommandAttempt.Phase.CANCELED
        ) == null) {
            return false;
        }
        state = decided.state;
        return true;
    }

    /**
     * Gateway-only move from SENT_UNKNOWN to DELIVERY_ACKED for the active attempt; the reducer
     * state is unchanged.
     */
    public synchronized boolean markDeliveryAcked(VnextCommandAttempt attempt) {
        return isActiveAttempt(attempt)
                && transitionFrom(
                attempt,
                VnextCommandAttempt.Phase.SENT_UNKNOWN,
                VnextCommandAttempt.Phase.DELIVERY_ACKED
        ) != null;
    }

    /**
     * Records that the effect of the active attempt cannot be determined and
     * installs an automatic-retry fence for it.
     */
    public synchronized boolean markEffectUnknown(
            VnextCommandAttempt attempt,
            long atMs) {
        if (attempt == null
                || !state.commandInFlight
                || !attempt.attemptId.equals(state.activeAttemptId)
                || !attempt.intentId.equals(state.activeIntentId)) {
            return false;
        }
        // The phase the gateway holds now is passed below as the expected from-phase, so the
        // caller does not need to know which phase the attempt reached.
        VnextCommandAttempt current = gateway.find(attempt.intentId);
        if (current == null || !current.attemptId.equals(attempt.attemptId)) {
            return false;
        }
        // The gateway moves first and the reducer second. If the reducer then refuses, false is
        // returned with no fence installed.
        if (transitionFrom(
                attempt,
                current.phase,
                VnextCommandAttempt.Phase.EFFECT_UNKNOWN
        ) == null) {
            return false;
        }
        VnextAutomationReducer.Result decided = reducer.reduce(
                state,
                VnextAutomationReducer.Event.effectUnknown(
                        attempt.intentId,
                        attempt.attemptId,
                        attempt.episodeId,
                        attempt.credentialGeneration,
                        atMs
                )
        );
        if (!"COMMAND_STATE_UPDATED".equals(decided.decision.reason)) {
            return false;
        }
        state = decided.state;
        // The phase read before the move tells whether delivery had been acknowledged.
        boolean afterAck = current.phase == VnextCommandAttempt.Phase.DELIVERY_ACKED;
        // An attempt that was acked releases its existing fence of the same
        // kind, then the fence is installed again marked as acked.
        if (afterAck) {
            clearAutomaticRetryFence(
                    attempt.vin,
                    attempt.bindingId,
                    attempt.kind,
                    "ACKED_SAME",
                    atMs
            );
        }
        // Example: an attempt that was acked and then timed out. If the gateway releases the old
        // fence, the log shows RELEASE by ACKED_SAME and then INSTALL with acked=true. If it
        // refuses, the old metadata stays, acked is merged in, and no new INSTALL line appears.
        installFence(attempt, atMs, "EFFECT_UNKNOWN", afterAck);
        return true;
    }

    /**
     * The fence gets no timestamp (-1) and cause RESTORED, which lets a later episode rollover
     * release it whatever its kind.
     */
    public synchronized void blockAutomaticRetry(VnextCommandAttempt attempt) {
        installFence(attempt, -1, "RESTORED");
    }

    /**
     * The caller chooses the cause. A null cause keeps the cause already recorded for the same
     * key.
     */
    public synchronized void blockAutomaticRetry(
            VnextCommandAttempt attempt,
            long atMs,
            String cause) {
        installFence(attempt, atMs, cause);
    }

    private void installFence(VnextCommandAttempt attempt, long atMs, String cause) {
        installFence(attempt, atMs, cause, false);
    }

    /**
     * Merges into any existing fence on the same key instead of replacing it. The episode kept is
     * the larger of the two, so re-fencing an older attempt never makes a fence look older: a
     * prior episode 7 and an attempt episode 5 keep 7.
     */
    private void installFence(
            VnextCommandAttempt attempt,
            long atMs,
            String cause,
            boolean acked
    ) {
        if (attempt == null) return;
        String key = automaticRetryKey(attempt);
        FenceMeta prior = fenceMeta.get(key);
        long episodeId = prior == null
                ? attempt.episodeId
                : Math.max(prior.episodeId, attempt.episodeId);
        // Acked is sticky once set; a null cause keeps the earlier one.
        boolean keepAcked = acked || (prior != null && prior.acked);
        String keepCause = (prior == null || cause != null)
                ? cause : prior.cause;
        fenceMeta.put(key, new FenceMeta(episodeId, keepAcked, keepCause));
        // Log the first install only.
        if (automaticRetryBlocks.add(key)) {
            noteFence("INSTALL", attempt.kind, cause,
                    atMs, keepAcked, episodeId);
        }
    }

    // Blocked notes are deduplicated by kind; the slot is reset when a
    // fence of that kind is released.
    private VnextControlIntent.Kind lastBlockedKind;

    /**
     * Example: three blocked LOCK candidates in a row log one BLOCKED line. An UNLOCK block in
     * between makes the next LOCK block log again.
     */
    private void noteBlocked(VnextControlIntent.Kind kind, long atMs) {
        if (kind == lastBlockedKind) return;
        lastBlockedKind = kind;
        noteFence("BLOCKED", kind, null, atMs);
    }

    /**
     * Any event kind other than a vehicle truth or a confirmed effect is reported as
     * BELIEF_EXPIRED, so the cause names the event kind rather than a checked reason.
     */
    private static String lockBeliefReleaseCause(
            VnextAutomationReducer.Event event
    ) {
        if (event == null) {
            return "UNKNOWN";
        }
        if (event.kind == VnextAutomationReducer.EventKind.VEHICLE_TRUTH) {
            return "TRUTH_UNLOCKED";
        }
        if (event.kind == VnextAutomationReducer.EventKind.EFFECT_CONFIRMED) {
            return "EFFECT_UNLOCK";
        }
        return "BELIEF_EXPIRED";
    }

    // Bounded in-memory ring of fence events, drained by drainFenceEvents.
    private static final int FENCE_EVENT_CAP = 32;
    /**
     * Holds at most FENCE_EVENT_CAP lines, because each note drops the oldest lines first. With 32
     * lines queued, a 33rd line evicts the first one.
     */
    private final ArrayDeque<String> fenceEvents =
            new ArrayDeque<>();

    // Per-fence metadata, keyed like automaticRetryBlocks.
    private static final class FenceMeta {
        /**
         * The highest episode any install for this key has seen; rollover compares it with the new
         * episode id.
         */
        final long episodeId;
        /**
         * Once an acked install merges in, later installs keep this true.
         */
        final boolean acked;
        // Install cause; only a non-null cause overwrites it.
        final String cause;

        FenceMeta(long episodeId, boolean acked, String cause) {
            this.episodeId = episodeId;
            this.acked = acked;
            this.cause = cause;
        }
    }

    /**
     * Written on every install and removed only when the gateway releases the fence, at the same
     * point where the key leaves automaticRetryBlocks.
     */
    private final Map<String, FenceMeta> fenceMeta = new HashMap<>();

    /**
     * Line format is event|kind=K|by=cause|at=ms, with the by part left out when the cause is
     * null, e.g. BLOCKED|kind=LOCK|at=1500.
     */
    private void noteFence(String event, VnextControlIntent.Kind kind,
                           String by, long atMs) {
        while (fenceEvents.size() >= FENCE_EVENT_CAP) {
            fenceEvents.pollFirst();
        }
        fenceEvents.addLast(event
                + "|kind=" + kind
                + (by == null ? "" : "|by=" + by)
                + "|at=" + atMs);
    }

    // INSTALL line that also records the acked flag and the episode.
    private void noteFence(String event, VnextControlIntent.Kind kind,
                           String by, long atMs,
                           boolean acked, long episodeId) {
        while (fenceEvents.size() >= FENCE_EVENT_CAP) {
            fenceEvents.pollFirst();
        }
        // Example: INSTALL|kind=UNLOCK|by=DELIVERY_FAILED|at=2000|acked=false|ep=4.
        fenceEvents.addLast(event
                + "|kind=" + kind
                + (by == null ? "" : "|by=" + by)
                + "|at=" + atMs
                + "|acked=" + acked
                + "|ep=" + episodeId);
    }

    /** Drain-and-clear; order oldest-first. Empty list when nothing fired. */
    public synchronized List<String> drainFenceEvents() {
        // Returns a shared empty list when nothing is queued, otherwise a fresh copy. The queue is
        // then emptied, so each line is handed out once.
        if (fenceEvents.isEmpty()) return Collections.emptyList();
        List<String> lines = new ArrayList<>(fenceEvents);
        fenceEvents.clear();
        return lines;
    }

    /**
     * One entry per fenced vin|binding|kind. Only clearAutomaticRetryFence removes entries.
     */
    private final Set<String> automaticRetryBlocks = new HashSet<>();

    private static String automaticRetryKey(VnextControlIntent intent) {
        return automaticRetryKey(intent.vin, intent.bindingId, intent.kind);
    }

    private static String automaticRetryKey(VnextCommandAttempt attempt) {
        return automaticRetryKey(attempt.vin, attempt.bindingId, attempt.kind);
    }

    /**
     * A null vin or binding becomes an empty string so it still forms a key; vin null, binding b
     * and kind UNLOCK give |b|UNLOCK. The boarding and episode release code split keys back on the
     * first and last separators.
     */
    private static String automaticRetryKey(
            String vin,
            String bindingId,
            VnextControlIntent.Kind kind) {
        return (vin == null ? "" : vin)
                + "|" + (bindingId == null ? "" : bindingId)
                + "|" + kind;
    }

    /**
     * Only readings the reducer actually adopted count: the observedAtMs in the new state must
     * equal the event's. A readback the reducer set aside in favour of another fact releases
     * nothing.
     */
    private void clearContradictedAutomaticRetryFence(
            VnextAutomationReducer.State before,
            VnextAutomationReducer.Event event,
            VnextAutomationReducer.State after) {
        if (event == null
                || (event.kind != VnextAutomationReducer.EventKind.VEHICLE_TRUTH
                && event.kind != VnextAutomationReducer.EventKind.HVAC_TRUTH)
                || event.truth == null
                || before == null
                || after == null
                || before.truth == null
                || after.truth == null) {
            return;
        }
        // The fence released is the one whose command the reading contradicts. A reading that
        // agrees with the fenced command leaves that fence in place, and lock values other than
        // LOCKED and UNLOCKED release nothing.
        if (event.kind == VnextAutomationReducer.EventKind.VEHICLE_TRUTH
                && event.truth.isLockTruthAuthoritative(event.atMs)
                && after.truth.lock != null
                && after.truth.lock.observedAtMs == event.truth.lock.observedAtMs) {
            VnextVehicleTruth.LockState lock = event.truth.lock.value;
            if (lock == VnextVehicleTruth.LockState.LOCKED) {
                clearAutomaticRetryFence(
                        event.truth.vin,
                        event.truth.bindingId,
                        VnextControlIntent.Kind.UNLOCK,
                        "TRUTH_CONTRADICTS",
                        event.atMs
                );
            } else if (lock == VnextVehicleTruth.LockState.UNLOCKED) {
                clearAutomaticRetryFence(
                        event.truth.vin,
                        event.truth.bindingId,
                        VnextControlIntent.Kind.LOCK,
                        "TRUTH_CONTRADICTS",
                        event.atMs
                );
            }
        }
        // This check runs for both truth kinds, so a vehicle truth event that also carries an
        // authoritative, adopted HVAC fact releases climate fences the same way.
        if (event.truth.isHvacTruthAuthoritative(event.atMs)
                && after.truth.hvac != null
                && after.truth.hvac.observedAtMs == event.truth.hvac.observedAtMs) {
            VnextVehicleTruth.HvacState hvac = event.truth.hvac.value;
            if (hvac == VnextVehicleTruth.HvacState.ON) {
                clearAutomaticRetryFence(
                        event.truth.vin,
                        event.truth.bindingId,
                        VnextControlIntent.Kind.HVAC_OFF,
                        "TRUTH_CONTRADICTS",
                        event.atMs
                );
            } else if (hvac == VnextVehicleTruth.HvacState.OFF) {
                clearAutomaticRetryFence(
                        event.truth.vin,
                        event.truth.bindingId,
                        VnextControlIntent.Kind.HVAC_ON,
                        "TRUTH_CONTRADICTS",
                        event.atMs
                );
            }
        }
    }

    /**
     * Example: a request started at 1000, an event at 1200, lock observed at 900 and HVAC at 1100
     * is bound through HVAC, since one fresh fact is enough. A negative start, or an event earlier
     * than its start, is never bound.
     */
    private static boolean isCausallyBoundReadback(
            VnextAutomationReducer.Event event
    ) {
        if (event == null
                || event.truth == null
                || event.truthRequestStartedAtMs < 0L
                || event.atMs < event.truthRequestStartedAtMs) {
            return false;
        }
        long start = event.truthRequestStartedAtMs;
        boolean lockAfterStart = event.truth.lock != null
                && event.truth.lock.observedAtMs >= start;
        boolean hvacAfterStart = event.truth.hvac != null
                && event.truth.hvac.observedAtMs >= start;
        return lockAfterStart || hvacAfterStart;
    }

    /**
     * Only UNLOCK fences are released. The binding id is everything between the first and last
     * separators, and a key whose kind text is not a known Kind is skipped.
     */
    private void releaseFencesOnBoarding(long atMs) {
        if (automaticRetryBlocks.isEmpty()) return;
        // Iterates over a copy because clearAutomaticRetryFence removes from the set being walked.
        for (String key : new ArrayList<>(automaticRetryBlocks)) {
            int lastSeparator = key == null ? -1 : key.lastIndexOf('|');
            if (lastSeparator <= 0) continue;
            int firstSeparator = key.indexOf('|');
            if (firstSeparator < 0 || firstSeparator > lastSeparator) continue;
            VnextControlIntent.Kind kind;
            try {
                kind = VnextControlIntent.Kind.valueOf(
                        key.substring(lastSeparator + 1));
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            if (kind != VnextControlIntent.Kind.UNLOCK) continue;
            clearAutomaticRetryFence(
                    key.substring(0, firstSeparator),
                    key.substring(firstSeparator + 1, lastSeparator),
                    kind,
                    "BOARDED",
                    atMs
            );
        }
    }

    /**
     * Only HVAC readbacks with a request start of zero or more are examined, and only while a
     * climate fence is in force. The logged reason says why the readback did not feed the state.
     */
    private void noteUnusedClimateReadback(
            VnextAutomationReducer.Event event,
            boolean accepted,
            VnextDecision decision
    ) {
        if (event == null
                || event.kind != VnextAutomationReducer.EventKind.HVAC_TRUTH
                || event.truthRequestStartedAtMs < 0L) {
            return;
        }
        // Keyed off the climate fence in force, not the last blocked kind.
        VnextControlIntent.Kind kind = climateFenceKind();
        if (kind == null) {
            return;
        }
        // The reducer's reason is appended after NOT_ACCEPTED_, and a null decision is written as
        // ?.
        if (!accepted) {
            noteFence("READBACK_UNUSED", kind,
                    "NOT_ACCEPTED_"
                            + (decision == null ? "?" : decision.reason),
                    event.atMs);
            return;
        }
        // A readback that is not authoritative, or whose HVAC fact is not the
        // one the state now holds, went unused.
        if (event.truth == null
                || !event.truth.isHvacTruthAuthoritative(event.atMs)) {
            noteFence("READBACK_UNUSED", kind, "STALE", event.atMs);
            return;
        }
        // Compares with the stored state, which dispatch has already replaced by the reduced one.
        // SUPERSEDED means the reducer holds an HVAC fact observed at a different time.
        if (event.truth.hvac == null
                || state.truth.hvac == null
                || state.truth.hvac.observedAtMs != event.truth.hvac.observedAtMs) {
            noteFence("READBACK_UNUSED", kind, "SUPERSEDED", event.atMs);
        }
    }

    // The climate fence in force, if any; HVAC_ON takes precedence over
    // HVAC_OFF.
    private VnextControlIntent.Kind climateFenceKind() {
        boolean hasOff = false;
        for (String key : automaticRetryBlocks) {
            if (key == null) continue;
            // Returning on the first HVAC_ON match makes the precedence independent of HashSet
            // iteration order; HVAC_OFF is reported only after the whole set has been scanned.
            if (key.endsWith("|" + VnextControlIntent.Kind.HVAC_ON)) {
                return VnextControlIntent.Kind.HVAC_ON;
            }
            if (key.endsWith("|" + VnextControlIntent.Kind.HVAC_OFF)) {
                hasOff = true;
            }
        }
        return hasOff ? VnextControlIntent.Kind.HVAC_OFF : null;
    }

    /**
     * The gateway decides. The local key and its metadata are dropped only after the gateway
     * clears its own fence; a refusal keeps both and logs RELEASE_FAILED if the fence was known
     * locally.
     */
    private void clearAutomaticRetryFence(
            String vin,
            String bindingId,
            VnextControlIntent.Kind kind,
            String reason,
            long atMs) {
        if (!gateway.clearUnknownEffectFence(vin, bindingId, kind)) {
            if (automaticRetryBlocks.contains(
                    automaticRetryKey(vin, bindingId, kind))) {
                noteFence("RELEASE_FAILED", kind, reason, atMs);
            }
            return;
        }
        fenceMeta.remove(automaticRetryKey(vin, bindingId, kind));
        if (automaticRetryBlocks.remove(automaticRetryKey(vin, bindingId, kind))) {
            noteFence("RELEASE", kind, reason, atMs);
            if (lastBlockedKind == kind) {
                lastBlockedKind = null; // the next block of this kind is noted again.
            }
        }
    }

    // Releases fences from earlier episodes. Fences without metadata, acked
    // fences and RESTORED fences are released whatever their kind; any other
    // fence is released only when it is an UNLOCK fence.
    private void releaseFencesOnNewEpisode(long currentEpisodeId, long atMs) {
        // Walks a copy because each release removes keys.
        for (String key : new ArrayList<>(automaticRetryBlocks)) {
            FenceMeta meta = fenceMeta.get(key);
            if (meta != null && meta.episodeId >= currentEpisodeId) {
                continue; // current episode's fence, untouched.
            }
            // Example with new episode 6: an unacked LOCK fence from episode 5 with cause
            // EFFECT_UNKNOWN stays, the same fence when acked is released, and an UNLOCK fence
            // from episode 5 is released either way.
            boolean ordinaryFence = meta != null
                    && !meta.acked
                    && !"RESTORED".equals(meta.cause);
            int lastSeparator = key == null ? -1 : key.lastIndexOf('|');
            if (lastSeparator <= 0) continue;
            int firstSeparator = key.indexOf('|');
            if (firstSeparator < 0 || firstSeparator > lastSeparator) continue;
            VnextControlIntent.Kind kind;
            try {
                kind = VnextControlIntent.Kind.valueOf(
                        key.substring(lastSeparator + 1));
            } catch (IllegalArgumentException ignored) {
                continue; // unknown kind: left in place.
            }
            if (ordinaryFence && kind != VnextControlIntent.Kind.UNLOCK) {
                continue;
            }
            // A gateway refusal keeps the fence and its metadata, so this key is examined again on
            // the next rollover.
            clearAutomaticRetryFence(
                    key.substring(0, firstSeparator),
                    key.substring(firstSeparator + 1, lastSeparator),
                    kind,
                    "NEW_EPISODE",
                    atMs
            );
        }
    }

    /**
     * The gateway moves the attempt from SENT_UNKNOWN to CANCELED first, then the reducer cancels
     * it. rejectCode is only used in the log line.
     */
    public synchronized boolean markRejected(
            VnextCommandAttempt attempt,
            long atMs,
            int rejectCode) {
        if (attempt == null
                || !state.commandInFlight
                || !attempt.attemptId.equals(state.activeAttemptId)
                || !attempt.intentId.equals(state.activeIntentId)) {
            return false;
        }
        // Only a SENT_UNKNOWN attempt qualifies; a planned or acked attempt returns false before
        // the reducer is asked.
        if (transitionFrom(
                attempt,
                VnextCommandAttempt.Phase.SENT_UNKNOWN,
                VnextCommandAttempt.Phase.CANCELED
        ) == null) {
            return false;
        }
        VnextAutomationReducer.Result decided = reducer.reduce(
                state,
                VnextAutomationReducer.Event.commandCanceled(
                        attempt.intentId,
                        attempt.attemptId,
                        attempt.episodeId,
                        attempt.credentialGeneration,
                        atMs
                )
        );
        if (!"COMMAND_STATE_UPDATED".equals(decided.decision.reason)) {
            return false;
        }
        state = decided.state;
        // A rejected command is canceled and noted, but not fenced.
        noteFence("SKIP", attempt.kind, "REJECTED_" + rejectCode, atMs);
        return true;
    }

    /**
     * Same as {@link #markDeliveryFailed(VnextCommandAttempt, long)} with the
     * current wall-clock time.
     */
    public synchronized boolean markDeliveryFailed(VnextCommandAttempt attempt) {
        return markDeliveryFailed(attempt, System.currentTimeMillis());
    }

    /**
     * Order is gateway SENT_UNKNOWN to DELIVERY_FAILED, then the reducer's deliveryFailed, then a
     * fence that holds automatic retries of this kind until it is released.
     */
    public synchronized boolean markDeliveryFailed(
            VnextCommandAttempt attempt,
            long atMs
    ) {
        if (attempt == null
                || !state.commandInFlight
                || !attempt.attemptId.equals(state.activeAttemptId)
                || !attempt.intentId.equals(state.activeIntentId)) {
            return false;
        }
        if (transitionFrom(
                attempt,
                VnextCommandAttempt.Phase.SENT_UNKNOWN,
                VnextCommandAttempt.Phase.DELIVERY_FAILED
        ) == null) {
            return false;
        }
        VnextAutomationReducer.Result decided = reducer.reduce(
                state,
                VnextAutomationReducer.Event.deliveryFailed(
                        attempt.intentId,
                        attempt.attemptId,
                        attempt.episodeId,
                        attempt.credentialGeneration,
                        atMs
                )
        );
        if (!"COMMAND_STATE_UPDATED".equals(decided.decision.reason)) {
            return false;
        }
        // The fence is installed only after both the gateway and the reducer have accepted the
        // failure; an early false installs nothing.
        state = decided.state;
        installFence(attempt, atMs, "DELIVERY_FAILED");
        return true;
    }

    /**
     * Unlike the mark methods, this does not require the attempt to be the reducer's active one.
     * It only needs the gateway to still hold this attempt id for the intent in a post-send phase.
     */
    public synchronized VnextAutomationReducer.Result confirmEffect(
            VnextCommandAttempt attempt,
            VnextVehicleTruth confirmedTruth,
            long atMs) {
        if (attempt == null || confirmedTruth == null) {
            return VnextAutomationReducer.Result.withoutMutation(
                    state,
                    VnextDecision.hold("EFFECT_READBACK_REQUIRED")
            );
        }
        // The readback must belong to the same vehicle binding as the attempt.
        if (!confirmedTruth.matchesBinding(attempt.vin, attempt.bindingId)) {
            return VnextAutomationReducer.Result.withoutMutation(
                    state,
                    VnextDecision.hold("EFFECT_BINDING_MISMATCH")
            );
        }
        VnextCommandAttempt current = gateway.find(attempt.intentId);
        if (current == null || !current.attemptId.equals(attempt.attemptId)) {
            return VnextAutomationReducer.Result.withoutMutation(
                    state,
                    VnextDecision.hold("UNKNOWN_ATTEMPT")
            );
        }
        // DELIVERY_FAILED is allowed here, so a fenced failed delivery can still be confirmed by a
        // later readback, which then releases its fence.
        if (current.phase != VnextCommandAttempt.Phase.SENT_UNKNOWN
                && current.phase != VnextCommandAttempt.Phase.DELIVERY_ACKED
                && current.phase != VnextCommandAttempt.Phase.DELIVERY_FAILED) {
            return VnextAutomationReducer.Result.withoutMutation(
                    state,
                    VnextDecision.hold("EFFECT_PHASE_INVALID")
            );
        }
        // When the reducer's reason is not COMMAND_STATE_UPDATED, its result is returned as it is
        // and the gateway phase is left untouched.
        VnextAutomationReducer.Result decided = reducer.reduce(
                state,
                VnextAutomationReducer.Event.effectConfirmed(
                        attempt.kind,
                        attempt.intentId,
                        attempt.attemptId,
                        attempt.episodeId,
                        attempt.credentialGeneration,
                        confirmedTruth,
                        atMs
                )
        );
        if (!"COMMAND_STATE_UPDATED".equals(decided.decision.reason)) {
            return decided;
        }
        // The expected from-phase is the one read above. If the gateway phase moved in the
        // meantime, the move fails and the reduced state is discarded with ATTEMPT_PHASE_RACE.
        if (gateway.transition(
                attempt.intentId,
                attempt.attemptId,
                current.phase,
                VnextCommandAttempt.Phase.EFFECT_CONFIRMED
        ) == null) {
            return VnextAutomationReducer.Result.withoutMutation(
                    state,
                    VnextDecision.hold("ATTEMPT_PHASE_RACE")
            );
        }
        state = decided.state;
        // A confirmed effect releases the fences of the same and of the
        // opposite kind.
        releaseFencesOnConfirmedEffect(attempt, atMs);
        return decided;
    }

    /**
     * Example: a confirmed LOCK clears both the LOCK and UNLOCK fences for the binding, and a
     * confirmed HVAC_ON clears both HVAC_ON and HVAC_OFF.
     */
    private void releaseFencesOnConfirmedEffect(
            VnextCommandAttempt attempt,
            long atMs
    ) {
        if (attempt == null) return;
        clearAutomaticRetryFence(
                attempt.vin,
                attempt.bindingId,
                attempt.kind,
                "CONFIRMED_SAME",
                atMs
        );
        VnextControlIntent.Kind opposite = oppositeKind(attempt.kind);
        if (opposite != null) {
            clearAutomaticRetryFence(
                    attempt.vin,
                    attempt.bindingId,
                    opposite,
                    "CONFIRMED_OPPOSITE",
                    atMs
            );
        }
    }

    /**
     * Pairs lock with unlock and HVAC on with off. Any other kind has no opposite and returns
     * null, so only its same-kind fence is released.
     */
    private static VnextControlIntent.Kind oppositeKind(
            VnextControlIntent.Kind kind
    ) {
        if (kind == null) return null;
        switch (kind) {
            case LOCK:
                return VnextControlIntent.Kind.UNLOCK;
            case UNLOCK:
                return VnextControlIntent.Kind.LOCK;
            case HVAC_ON:
                return VnextControlIntent.Kind.HVAC_OFF;
            case HVAC_OFF:
                return VnextControlIntent.Kind.HVAC_ON;
            default:
                return null;
        }
    }

    /**
     * Callers treat a null result as the gateway refusing the move from the given phase.
     */
    private VnextCommandAttempt transitionFrom(
            VnextCommandAttempt attempt,
            VnextCommandAttempt.Phase from,
            VnextCommandAttempt.Phase to) {
        return gateway.transition(attempt.intentId, attempt.attemptId, from, to);
    }

    /**
     * Active means the reducer has a command in flight whose intent and attempt ids both equal the
     * attempt's.
     */
    private boolean isActiveAttempt(VnextCommandAttempt attempt) {
        return attempt != null
                && state.commandInFlight
                && attempt.intentId.equals(state.activeIntentId)
                && attempt.attemptId.equals(state.activeAttemptId);
    }

    /**
     * Unwinds an attempt whose sink call threw. A still-planned attempt is canceled in the gateway
     * and then in the reducer. If the gateway refuses, for example because the sink called
     * markSent before throwing, the attempt goes to markDeliveryFailed, which fences it when it is
     * SENT_UNKNOWN.
     */
    private void abortDispatch(VnextCommandAttempt attempt, long atMs) {
        VnextCommandAttempt current = gateway.transition(
                attempt.intentId,
                attempt.attemptId,
                VnextCommandAttempt.Phase.DISPATCH_PLANNED,
                VnextCommandAttempt.Phase.CANCELED
        );
        if (current == null) {
            markDeliveryFailed(attempt, atMs);
            return;
        }
        VnextAutomationReducer.Result decided = reducer.reduce(
                state,
                VnextAutomationReducer.Event.commandCanceled(
                        attempt.intentId,
                        attempt.attemptId,
                        attempt.episodeId,
                        attempt.credentialGeneration,
                        atMs
                )
        );
        if ("COMMAND_STATE_UPDATED".equals(decided.decision.reason)) {
            state = decided.state;
        }
    }
}
