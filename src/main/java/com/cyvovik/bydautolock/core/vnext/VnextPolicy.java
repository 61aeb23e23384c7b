/*
 * Decides whether a door or HVAC intent may proceed and returns a reject, hold or allow decision
 * with a reason code. evaluate first checks identity: missing arguments or a binding, episode or
 * credential-generation mismatch give a reject, and a command in flight gives a hold. Non-door
 * intents go to evaluateHvac. Door intents pass the auto-enable gates, manual ones are allowed at
 * once, UNLOCK goes to evaluateApproach and every other door kind goes to evaluateDeparture. Those
 * two check vehicle truth first and then proximity evidence against a 15-second freshness window.
 * Nothing is kept between calls, so each result depends only on the arguments and nowMs.
 */
package com.cyvovik.bydautolock.core.vnext;

/** Pure, total decision function for vnext vehicle-control intents. */
public final class VnextPolicy {
    /**
     * Evidence counts as fresh when it was observed no later than nowMs and at most this many
     * milliseconds before it. For example, if RSSI was observed at 100000, nowMs 115000 passes
     * (difference 15000) and 115001 fails.
     */
    private static final long EVIDENCE_FRESH_MS = 15_000L;

    public VnextDecision evaluate(
            VnextControlIntent intent,
            VnextVehicleTruth truth,
            VnextEvidencePacket evidence,
            Context context,
            long nowMs) {
        // Every null argument is caught here, before any field is read, and produces a reject
        // rather than a hold.
        if (intent == null || truth == null || evidence == null || context == null) {
            return VnextDecision.reject("INPUT_MISSING");
        }
        // The evidence must carry a binding, and both its vin and its bindingId must equal the
        // intent's exactly.
        if (!evidence.hasBinding()
                || !intent.vin.equals(evidence.vin)
                || !intent.bindingId.equals(evidence.bindingId)) {
            return VnextDecision.reject("BINDING_MISMATCH");
        }
        if (intent.episodeId != evidence.episodeId) {
            return VnextDecision.reject("EPISODE_MISMATCH");
        }
        // A negative generation on the evidence turns this comparison off, so evidence without a
        // generation still passes.
        if (evidence.credentialGeneration >= 0L
                && intent.credentialGeneration != evidence.credentialGeneration) {
            return VnextDecision.reject("CREDENTIAL_GENERATION_MISMATCH");
        }
        // This check and the episode check below are also turned off by a negative value. The
        // short Context constructors pass -1 for both, so they skip these checks.
        if (context.currentCredentialGeneration >= 0L
                && intent.credentialGeneration != context.currentCredentialGeneration) {
            return VnextDecision.reject("STALE_CREDENTIAL_GENERATION");
        }
        if (context.currentEpisodeId >= 0L
                && intent.episodeId != context.currentEpisodeId) {
            return VnextDecision.reject("STALE_EPISODE");
        }
        // A command in flight gives a hold, not a reject. Because this check comes after the
        // identity checks, a mismatched intent is still rejected while a command is running.
        if (context.commandInFlight) {
            return VnextDecision.hold("COMMAND_IN_FLIGHT");
        }

        // Non-door intents skip the auto-enable gates and all truth and evidence checks.
        if (!intent.isDoorCommand()) {
            return evaluateHvac(intent, context);
        }

        // The gates only match these two origin and kind pairs, and they run before the manual
        // check below.
        if (intent.origin == VnextControlIntent.Origin.AUTO_APPROACH
                && intent.kind == VnextControlIntent.Kind.UNLOCK
                && !context.autoUnlockEnabled) {
            return VnextDecision.hold("AUTO_UNLOCK_DISABLED");
        }
        if (intent.origin == VnextControlIntent.Origin.AUTO_DEPARTURE
                && intent.kind == VnextControlIntent.Kind.LOCK
                && !context.autoLockEnabled) {
            return VnextDecision.hold("AUTO_LOCK_DISABLED");
        }
        // A manual door intent is allowed without looking at vehicle truth or proximity evidence.
        if (intent.isManual()) {
            return VnextDecision.allow("MANUAL_DOOR");
        }

        if (intent.kind == VnextControlIntent.Kind.UNLOCK) {
            return evaluateApproach(intent, truth, evidence, context, nowMs);
        }
        return evaluateDeparture(intent, truth, evidence, context, nowMs);
    }

    /**
     * A manual intent is always allowed. An automatic one is allowed only when it is HVAC_ON from
     * AUTO_APPROACH and the context allows automatic climate, and anything else is held. Every
     * Context constructor except the full one sets automaticClimateAllowed to false.
     */
    private static VnextDecision evaluateHvac(
            VnextControlIntent intent,
            Context context) {
        if (intent.isManual()) {
            return VnextDecision.allow("MANUAL_HVAC");
        }
        if (intent.kind == VnextControlIntent.Kind.HVAC_ON
                && intent.origin == VnextControlIntent.Origin.AUTO_APPROACH
                && context.automaticClimateAllowed) {
            return VnextDecision.allow("AUTO_HVAC_AFTER_UNLOCK");
        }
        return VnextDecision.hold("HVAC_REQUIRES_EFFECT_POLICY");
    }

    private static VnextDecision evaluateApproach(
            VnextControlIntent intent,
            VnextVehicleTruth truth,
            VnextEvidencePacket evidence,
            Context context,
            long nowMs) {
        // A lock already confirmed in this episode blocks any later approach unlock, and this is
        // checked before the vehicle truth is looked at.
        if (context.lockedThisEpisode) {
            return VnextDecision.hold("LOCK_ALREADY_CONFIRMED");
        }
        // Only fresh, authoritative lock truth can cut this short. Stale or unknown lock state
        // falls through to the evidence checks.
        if (truth.isLockTruthAuthoritative(nowMs)
                && truth.lock.value == VnextVehicleTruth.LockState.UNLOCKED) {
            return VnextDecision.hold("ALREADY_UNLOCKED_CONFIRMED");
        }
        if (truth.isMovingFresh(nowMs)) {
            return VnextDecision.hold("MOTION_MOVING_CONFIRMED");
        }
        // All four proximity flags must be true. Any single missing one holds the unlock.
        if (!evidence.near
                || !evidence.nearFresh
                || !evidence.approachEvidence
                || !evidence.approachStrengthening) {
            return VnextDecision.hold("APPROACH_EVIDENCE_INCOMPLETE");
        }
        // Integer.MIN_VALUE marks a missing reading. The RSSI must also be timestamped, not in the
        // future, at most 15 s old, and strictly stronger than lockRssi. With a lockRssi of -75, a
        // reading of -75 is held and -74 passes.
        if (evidence.filteredRssi == Integer.MIN_VALUE
                || evidence.rssiObservedAtMs < 0L
                || nowMs < evidence.rssiObservedAtMs
                || nowMs - evidence.rssiObservedAtMs > EVIDENCE_FRESH_MS
                || evidence.filteredRssi <= evidence.lockRssi) {
            return VnextDecision.hold("NEAR_RSSI_NOT_CONFIRMED");
        }
        // This check comes last, so this reason is returned only when all the truth and evidence
        // checks have passed.
        if (context.unlockedThisEpisode) {
            return VnextDecision.hold("UNLOCK_ALREADY_CONFIRMED");
        }
        return VnextDecision.allow("APPROACH_CONFIRMED");
    }

    private static VnextDecision evaluateDeparture(
            VnextControlIntent intent,
            VnextVehicleTruth truth,
            VnextEvidencePacket evidence,
            Context context,
            long nowMs) {
        if (truth.isLockTruthAuthoritative(nowMs)
                && truth.lock.value == VnextVehicleTruth.LockState.LOCKED) {
            return VnextDecision.hold("ALREADY_LOCKED_CONFIRMED");
        }
        if (truth.isMovingFresh(nowMs)) {
            return VnextDecision.hold("MOTION_MOVING_CONFIRMED");
        }
        // Any fresh, authoritative OPEN on the cabin door, trunk or hood holds the lock. Stale or
        // unknown opening states do not.
        if (truth.hasFreshOpenOpening(nowMs)) {
            return VnextDecision.hold("OPENING_CONFIRMED_OPEN");
        }
        // Far must be confirmed, and neither near nor a BLE reacquire may be reported, before any
        // signal check.
        if (evidence.bleReacquired
                || evidence.near
                || !evidence.farConfirmed) {
            return VnextDecision.hold("FAR_NOT_STABLE");
        }
        // A confirmed BLE loss skips this check. Otherwise the check mirrors the approach rule:
        // the fresh RSSI must be at or below lockRssi, so with a lockRssi of -75, -75 passes and
        // -74 holds.
        if (!evidence.bleLostConfirmed
                && (evidence.filteredRssi == Integer.MIN_VALUE
                || evidence.rssiObservedAtMs < 0L
                || nowMs < evidence.rssiObservedAtMs
                || nowMs - evidence.rssiObservedAtMs > EVIDENCE_FRESH_MS
                || evidence.filteredRssi > evidence.lockRssi)) {
            return VnextDecision.hold("FAR_RSSI_NOT_CONFIRMED");
        }
        // A connected audio link only gets here once strong or collapse evidence was seen.
        boolean audioConnected = evidence.audioBtKnown && evidence.audioBtConnected;
        // This freshness applies to the weakening timestamp, not to the RSSI timestamp.
        boolean fresh = evidence.weakeningObservedAtMs >= 0L
                && nowMs >= evidence.weakeningObservedAtMs
                && nowMs - evidence.weakeningObservedAtMs <= EVIDENCE_FRESH_MS;
        // A strong departure needs fresh weakening and at least five departure steps. For example,
        // four steps never qualify, however weak the signal is.
        boolean strongDeparture = evidence.weakening
                && fresh
                && evidence.departureSteps >= 5;
        // When audio Bluetooth is configured but its state is unknown, the lock is held before any
        // corroboration is weighed.
        if (context.audioBtConfigured && !evidence.audioBtKnown) {
            return VnextDecision.hold("AUDIO_BT_UNKNOWN");
        }
        // This requires fresh weakening and a fresh, present RSSI reading. It gates only the
        // collapse test below.
        boolean evidenceFresh = evidence.weakening && fresh
                && evidence.filteredRssi != Integer.MIN_VALUE
                && evidence.rssiObservedAtMs >= 0L
                && nowMs >= evidence.rssiObservedAtMs
                && nowMs - evidence.rssiObservedAtMs
                <= EVIDENCE_FRESH_MS;
        // With a lockRssi of -75, veryWeak is -90 and the collapse threshold is -94, so a filtered
        // RSSI of -95 qualifies.
        boolean collapseDeparture = evidenceFresh
                && evidence.filteredRssi
                <= VnextThresholds.collapseDeparture(evidence.lockRssi);
        if (evidence.audioBtKnown && evidence.audioBtConnected
                && !strongDeparture
                && !collapseDeparture) {
            return VnextDecision.hold("AUDIO_BT_TEMPORARY_LEAVE_UNCONFIRMED");
        }
        // This uses the engine-off threshold. With a lockRssi of -75 the threshold works out to
        // -90, so -90 qualifies and -89 does not.
        boolean weakRssi = evidence.weakening
                && fresh
                && evidence.filteredRssi != Integer.MIN_VALUE
                && evidence.rssiObservedAtMs >= 0L
                && nowMs >= evidence.rssiObservedAtMs
                && nowMs - evidence.rssiObservedAtMs
                <= EVIDENCE_FRESH_MS
                && evidence.filteredRssi
                <= VnextThresholds.veryWeakForEngineOff(evidence.lockRssi);
        // Any one of these four signals is enough.
        boolean corroborated = audioConnected || evidence.bleLostConfirmed
                || strongDeparture || weakRssi;
        if (!corroborated) {
            return VnextDecision.hold("DEPARTURE_UNCORROBORATED");
        }
        // This check is placed last, so a second lock in the same episode is reported only after
        // all the departure evidence has passed.
        if (context.lockedThisEpisode) {
            return VnextDecision.hold("LOCK_ALREADY_CONFIRMED");
        }
        return VnextDecision.allow("DEPARTURE_CONFIRMED");
    }

    /** Runtime facts supplied alongside an intent. */
    public static final class Context {
        public final boolean commandInFlight;
        public final boolean sameKindAlreadyDispatched;
        public final boolean unlockedThisEpisode;
        public final boolean lockedThisEpisode;
        public final boolean audioBtConfigured;
        public final boolean autoUnlockEnabled;
        public final boolean autoLockEnabled;
        public final boolean automaticClimateAllowed;
        /**
         * A negative value turns off the STALE_CREDENTIAL_GENERATION check in evaluate.
         */
        public final long currentCredentialGeneration;
        /**
         * A negative value turns off the STALE_EPISODE check in evaluate.
         */
        public final long currentEpisodeId;

        /**
         * This constructor leaves audio Bluetooth unconfigured, enables auto unlock and auto lock,
         * and passes -1 for the generation and episode, which turns off both staleness checks.
         * Automatic climate ends up false through the chained constructor.
         */
        public Context(boolean commandInFlight,
                boolean sameKindAlreadyDispatched,
                boolean unlockedThisEpisode,
                boolean lockedThisEpisode) {
            this(commandInFlight,
                    sameKindAlreadyDispatched,
                    unlockedThisEpisode,
                    lockedThisEpisode,
                    false,
                    true,
                    true,
                    -1L,
                    -1L);
        }

        /**
         * Auto unlock and auto lock are enabled and automatic climate is set to false.
         */
        public Context(boolean commandInFlight,
                boolean sameKindAlreadyDispatched,
                boolean unlockedThisEpisode,
                boolean lockedThisEpisode,
                boolean audioBtConfigured,
                long currentCredentialGeneration,
                long currentEpisodeId) {
            this(commandInFlight,
                    sameKindAlreadyDispatched,
                    unlockedThisEpisode,
                    lockedThisEpisode,
                    audioBtConfigured,
                    true,
                    true,
                    false,
                    currentCredentialGeneration,
                    currentEpisodeId);
        }

        /**
         * Automatic climate is always false here, so automatic HVAC intents built through this
         * constructor are held.
         */
        public Context(boolean commandInFlight,
                boolean sameKindAlreadyDispatched,
                boolean unlockedThisEpisode,
                boolean lockedThisEpisode,
                boolean audioBtConfigured,
                boolean autoUnlockEnabled,
                boolean autoLockEnabled,
                long currentCredentialGeneration,
                long currentEpisodeId) {
            this(commandInFlight,
                    sameKindAlreadyDispatched,
                    unlockedThisEpisode,
                    lockedThisEpisode,
                    audioBtConfigured,
                    autoUnlockEnabled,
                    autoLockEnabled,
                    false,
                    currentCredentialGeneration,
                    currentEpisodeId);
        }

        public Context(
                boolean commandInFlight,
                boolean sameKindAlreadyDispatched,
                boolean unlockedThisEpisode,
                boolean lockedThisEpisode,
                boolean audioBtConfigured,
                boolean autoUnlockEnabled,
                boolean autoLockEnabled,
                boolean automaticClimateAllowed,
                long currentCredentialGeneration,
                long currentEpisodeId) {
            this.commandInFlight = commandInFlight;
            this.sameKindAlreadyDispatched = sameKindAlreadyDispatched;
            this.unlockedThisEpisode = unlockedThisEpisode;
            this.lockedThisEpisode = lockedThisEpisode;
            this.audioBtConfigured = audioBtConfigured;
            this.autoUnlockEnabled = autoUnlockEnabled;
            this.autoLockEnabled = autoLockEnabled;
            this.automaticClimateAllowed = automaticClimateAllowed;
            this.currentCredentialGeneration = currentCredentialGeneration;
            this.currentEpisodeId = currentEpisodeId;
        }
    }
}
