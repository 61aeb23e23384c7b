/*
 * Folds a stream of proximity, Bluetooth, vehicle-readback and command-lifecycle events into an
 * immutable State, and proposes at most one automatic LOCK or UNLOCK per event. reduce first drops
 * duplicate event ids and fences source-ordered events by epoch, sequence and timestamp. It then
 * updates the observation ledger, the merged vehicle truth, the per-episode lock and unlock
 * beliefs or the active-command identity. Lifecycle events only update state. Observation events
 * build an evidence packet from the ledger and, when a candidate arises, pass it to VnextPolicy;
 * an ALLOW marks that candidate as the command in flight. Callers must thread each returned state
 * into the next call and drive a command through acceptance to a matching outcome event.
 */
package com.cyvovik.bydautolock.core.vnext;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Pure event reducer: compose immutable ledger/truth, then apply the shared
 * policy to emit at most one candidate command.
 */
public final class VnextAutomationReducer {
    /**
     * PROXIMITY through GATT feed the observation ledger, the two truth kinds feed the merged
     * vehicle truth, and the last six follow one command from acceptance to its outcome;
     * isSourceOrderedEvent decides which kinds are fenced by source position.
     */
    public enum EventKind {
        PROXIMITY,
        RSSI,
        FAR_CONFIRMED,
        FAR_COLLAPSED,
        STEP,
        APPROACH_CONFIRMED,
        BLE_LOST,
        BLE_REACQUIRED,
        AUDIO_BT,
        GATT,
        VEHICLE_TRUTH,
        HVAC_TRUTH,
        COMMAND_ACCEPTED,
        EFFECT_CONFIRMED,
        EFFECT_UNKNOWN,
        COMMAND_CANCELED,
        COMMAND_REJECTED,
        DELIVERY_FAILED
    }

    private final VnextPolicy policy;
    /**
     * Normalized to empty when null, then stamped into every evidence packet and automatic intent.
     */
    private final String vin;
    private final String bindingId;
    /**
     * Fixed for the reducer's lifetime; the begin calls reject intents carrying another
     * generation, and evidence and the policy context both carry this value.
     */
    private final long credentialGeneration;
    /**
     * Thresholds handed to the ledger when building evidence; they are mutable through
     * updateConfiguration, so a change takes effect on the next reduce.
     */
    private int unlockRssi;
    private int lockRssi;
    /**
     * Forwarded only to the policy context; reduce itself never reads it.
     */
    private boolean audioBtConfigured;
    private boolean autoUnlockEnabled;
    private boolean autoLockEnabled;

    /**
     * Immutable snapshot passed from one reduce or begin call into the next; every transition
     * builds a new instance rather than editing this one. The active-command fields describe the
     * command in flight; when idle, the ids are empty and the kind is null, but the episode and
     * generation of the last command remain.
     */
    public static final class State {
        public final VnextObservationLedger ledger;
        public final VnextVehicleTruth truth;
        /**
         * Set by a begin call or by an allowed candidate, and cleared only by a matching effect,
         * unknown, cancel, reject or delivery-failure event.
         */
        public final boolean commandInFlight;
        /** True after unlock in this episode; blocks repeat autounlock. */
        public final boolean unlockedThisEpisode;
        /** True after lock in this episode; blocks repeat autolock. */
        public final boolean lockedThisEpisode;
        /** True when the confirmed automatic lock happened while the ledger was not near. */
        public final boolean lockedWhileFar;
        /**
         * Ids of events already integrated. Events held or rejected before integration are never
         * recorded, so a replay of such an event is evaluated again.
         */
        private final Set<String> seenEventIds;
        /**
         * Empty when no command is active; lifecycle events must carry this id as their
         * correlation id.
         */
        public final String activeIntentId;
        public final String activeAttemptId;
        /**
         * Null when idle; EFFECT_CONFIRMED compares its ordinal with the event's value.
         */
        public final VnextControlIntent.Kind activeKind;
        /**
         * -1 in the initial state; it is compared with the ledger's episode to decide whether a
         * confirmed effect changes the beliefs.
         */
        public final long activeEpisodeId;
        public final long activeCredentialGeneration;
        /** Timestamp of the last accepted source-ordered event. */
        public final long lastAcceptedAtMs;
        /**
         * Highest source position integrated. The initial epoch 0 and sequence -1 mean an
         * identified event at epoch 0, sequence 0 is accepted first.
         */
        public final long lastSourceEpoch;
        public final long lastSourceSequence;

        private State(VnextObservationLedger ledger, VnextVehicleTruth truth, boolean commandInFlight,
                      boolean unlockedThisEpisode, boolean lockedThisEpisode,
                      boolean lockedWhileFar,
                      String activeIntentId, String activeAttemptId, VnextControlIntent.Kind activeKind,
                      long activeEpisodeId, long activeCredentialGeneration, long lastAcceptedAtMs,
                      long lastSourceEpoch, long lastSourceSequence, Set<String> seenEventIds) {
            this.ledger = ledger;
            this.truth = truth;
            this.commandInFlight = commandInFlight;
            this.unlockedThisEpisode = unlockedThisEpisode;
            this.lockedThisEpisode = lockedThisEpisode;
            this.lockedWhileFar = lockedWhileFar;
            this.activeIntentId = activeIntentId == null ? "" : activeIntentId;
            this.activeAttemptId = activeAttemptId == null ? "" : activeAttemptId;
            this.activeKind = activeKind;
            this.activeEpisodeId = activeEpisodeId;
            this.activeCredentialGeneration = activeCredentialGeneration;
            this.lastAcceptedAtMs = lastAcceptedAtMs;
            this.lastSourceEpoch = lastSourceEpoch;
            this.lastSourceSequence = lastSourceSequence;
            // Copies the set so a later change to the caller's set cannot alter this snapshot.
            this.seenEventIds = new HashSet<String>(seenEventIds);
        }

        public static State initial() {
            // Seeds the ledger at time 0.
            return initial(0L);
        }

        /**
         * Starts with no command, no beliefs and unknown truth; accepted time -1 disables both
         * TIME_REVERSED checks until a source-ordered event is accepted.
         */
        public static State initial(long nowMs) {
            return new State(VnextObservationLedger.initial(nowMs), VnextVehicleTruth.unknown(), false,
                    false, false, false, "", "", null, -1L, -1L, -1L, 0L, -1L,
                    new HashSet<String>());
        }

        /**
         * Builds a new set so earlier State instances keep their own history. Example: with 2048
         * ids held, a 2049th makes the size 2049 > 2048, so only the new id remains and replays of
         * older ids pass again.
         */
        private Set<String> nextSeen(String eventId) {
            Set<String> result = new HashSet<String>(seenEventIds);
            result.add(eventId);
            // Bound the duplicate-detection set; once full it restarts from the current id.
            if (result.size() > 2048) {
                result.clear();
                result.add(eventId);
            }
            return result;
        }
    }

    /** Constructor without the audio-disconnect leg. */
    public VnextAutomationReducer(VnextPolicy policy, String vin,
                                  String credentialBindingId, long credentialGeneration,
                                  int unlockRssi, int lockRssi) {
        // Audio-disconnect leg off; both automation switches on.
        this(policy, vin, credentialBindingId, credentialGeneration, unlockRssi, lockRssi, false);
    }

    public VnextAutomationReducer(VnextPolicy policy, String vin,
                                  String credentialBindingId, long credentialGeneration,
                                  int unlockRssi, int lockRssi, boolean audioBtConfigured) {
        // Both automation switches default to enabled.
        this(policy, vin, credentialBindingId, credentialGeneration, unlockRssi, lockRssi,
                audioBtConfigured, true, true);
    }

    public VnextAutomationReducer(VnextPolicy policy, String vin,
                                  String credentialBindingId, long credentialGeneration,
                                  int unlockRssi, int lockRssi, boolean audioBtConfigured,
                                  boolean autoUnlockEnabled, boolean autoLockEnabled) {
        // The policy is the only required argument; null vin or binding id become empty strings.
        if (policy == null) throw new IllegalArgumentException("policy required");
        this.policy = policy;
        this.vin = vin == null ? "" : vin;
        this.bindingId = credentialBindingId == null ? "" : credentialBindingId;
        this.credentialGeneration = credentialGeneration;
        this.unlockRssi = unlockRssi;
        this.lockRssi = lockRssi;
        this.audioBtConfigured = audioBtConfigured;
        this.autoUnlockEnabled = autoUnlockEnabled;
        this.autoLockEnabled = autoLockEnabled;
    }

    /**
     * Replaces thresholds, the audio-disconnect leg and the automation switches
     * used by subsequent reductions.
     */
    public void updateConfiguration(int unlockRssi, int lockRssi, boolean audioBtConfigured,
                                    boolean autoUnlockEnabled, boolean autoLockEnabled) {
        // Changes only inputs read during reduce. The vin, binding and credential generation stay
        // fixed, and a command already recorded in a State is unaffected.
        this.unlockRssi = unlockRssi;
        this.lockRssi = lockRssi;
        this.audioBtConfigured = audioBtConfigured;
        this.autoUnlockEnabled = autoUnlockEnabled;
        this.autoLockEnabled = autoLockEnabled;
    }

    /**
     * Immutable input to reduce. flag and value mean different things per kind: for RSSI, value is
     * the reading and flag means weakening; for BLE_LOST, flag means confirmed and value is the
     * strong-disconnect marker; for EFFECT_CONFIRMED, value is the intent kind's ordinal. A source
     * epoch or sequence of -1 means that part of the position is unknown.
     */
    public static final class Event {
        public final String eventId;
        public final EventKind kind;
        public final boolean flag;
        public final int value;
        public final long atMs;
        public final VnextVehicleTruth truth;
        public final long sourceEpoch;
        public final long sourceSequence;
        public final String correlationId;
        public final String attemptId;
        public final long correlationEpisodeId;
        public final long correlationCredentialGeneration;
        /**
         * Request start time for readbacks and -1 otherwise; the readback factories require it to
         * be non-negative and no later than atMs.
         */
        public final long truthRequestStartedAtMs;

        private Event(EventKind kind, boolean flag, int value, long atMs, VnextVehicleTruth truth) {
            // A fresh random id keeps every factory event from tripping the duplicate check. Epoch
            // and sequence -1 skip the epoch and sequence fences. Because lastSourceEpoch never
            // drops below 0, these events also skip both time fences.
            this(UUID.randomUUID().toString(), kind, flag, value, atMs, truth, -1L, -1L,
                    "", -1L, -1L);
        }

        private Event(String eventId, EventKind kind, boolean flag, int value, long atMs,
                      VnextVehicleTruth truth, long sourceEpoch, long sourceSequence,
                      String correlationId, long correlationEpisodeId,
                      long correlationCredentialGeneration) {
            // Delegates with an empty attempt id.
            this(eventId, kind, flag, value, atMs, truth, sourceEpoch, sourceSequence,
                    correlationId, "", correlationEpisodeId, correlationCredentialGeneration);
        }

        private Event(String eventId, EventKind kind, boolean flag, int value, long atMs,
                      VnextVehicleTruth truth, long sourceEpoch, long sourceSequence,
                      String correlationId, String attemptId,
                      long correlationEpisodeId, long correlationCredentialGeneration) {
            // Delegates with no readback request time.
            this(eventId, kind, flag, value, atMs, truth, sourceEpoch, sourceSequence,
                    correlationId, attemptId, correlationEpisodeId,
                    correlationCredentialGeneration, -1L);
        }

        private Event(String eventId, EventKind kind, boolean flag, int value, long atMs,
                      VnextVehicleTruth truth, long sourceEpoch, long sourceSequence,
                      String correlationId, String attemptId,
                      long correlationEpisodeId, long correlationCredentialGeneration,
                      long truthRequestStartedAtMs) {
            this.eventId = eventId;
            this.kind = kind;
            this.flag = flag;
            this.value = value;
            this.atMs = atMs;
            this.truth = truth;
            this.sourceEpoch = sourceEpoch;
            this.sourceSequence = sourceSequence;
            // Null ids become empty strings, so reduce can call equals and isEmpty without null
            // checks.
            this.correlationId = correlationId == null ? "" : correlationId;
            this.attemptId = attemptId == null ? "" : attemptId;
            this.correlationEpisodeId = correlationEpisodeId;
            this.correlationCredentialGeneration = correlationCredentialGeneration;
            this.truthRequestStartedAtMs = truthRequestStartedAtMs;
        }

        public static Event proximity(boolean near, long atMs) {
            return new Event(EventKind.PROXIMITY, near, 0, atMs, null);
        }

        /**
         * value holds the reading and flag whether the signal is weakening; the ledger receives
         * both.
         */
        public static Event rssi(int rssi, boolean weakening, long atMs) {
            return new Event(EventKind.RSSI, weakening, rssi, atMs, null);
        }

        public static Event farConfirmed(long atMs) {
            return new Event(EventKind.FAR_CONFIRMED, true, 0, atMs, null);
        }

        public static Event farCollapsed(long atMs) {
            return new Event(EventKind.FAR_COLLAPSED, false, 0, atMs, null);
        }

        public static Event step(boolean approaching, long atMs) {
            return new Event(EventKind.STEP, approaching, 0, atMs, null);
        }

        public static Event approachConfirmed(long atMs) {
            return new Event(EventKind.APPROACH_CONFIRMED, true, 0, atMs, null);
        }

        public static Event bleLost(boolean confirmed, long atMs) {
            return bleLost(confirmed, false, atMs);
        }

        /**
         * @param strongCandidate carried as value 1 and passed to the ledger as
         *        the strong-disconnect flag.
         */
        public static Event bleLost(boolean confirmed, boolean strongCandidate, long atMs) {
            // When value is 1 and the ledger still reports near, reduce stops before building any
            // candidate.
            return new Event(EventKind.BLE_LOST, confirmed, strongCandidate ? 1 : 0, atMs, null);
        }

        public static Event bleReacquired(long atMs) {
            return new Event(EventKind.BLE_REACQUIRED, true, 0, atMs, null);
        }

        public static Event audioBt(boolean connected, long atMs) {
            return new Event(EventKind.AUDIO_BT, connected, 0, atMs, null);
        }

        public static Event gatt(boolean connected, long atMs) {
            return new Event(EventKind.GATT, connected, 0, atMs, null);
        }

        /** Standalone vehicle truth observation; it never completes a command. */
        public static Event vehicleTruth(VnextVehicleTruth truth, long atMs) {
            // No source position, so neither the epoch, sequence nor time fences apply.
            return new Event(EventKind.VEHICLE_TRUTH, false, 0, atMs, truth);
        }

        /** Standalone HVAC truth observation; it never completes a command. */
        public static Event hvacTruth(VnextVehicleTruth truth, long atMs) {
            return new Event(EventKind.HVAC_TRUTH, false, 0, atMs, truth);
        }

        /** Vehicle readback stamped with the time its request started. */
        public static Event vehicleReadback(VnextVehicleTruth truth,
                                            long readbackRequestStartedAtMs,
                                            long atMs) {
            // The readback must carry truth and finish no earlier than it started. Example:
            // started 1000 with atMs 1200 passes; atMs 900 throws.
            if (truth == null || readbackRequestStartedAtMs < 0L
                    || atMs < readbackRequestStartedAtMs) {
                throw new IllegalArgumentException("causal readback required");
            }
            // Epoch 0 with sequence -1 skips the sequence fence. While lastSourceEpoch is 0, its
            // atMs is still checked against lastAcceptedAtMs, and accepting it advances
            // lastAcceptedAtMs.
            return new Event(UUID.randomUUID().toString(), EventKind.VEHICLE_TRUTH, false, 0,
                    atMs, truth, 0L, -1L, "", "", -1L, -1L,
                    readbackRequestStartedAtMs);
        }

        /** Vehicle readback carrying a source position, fenced like source events. */
        public static Event vehicleReadback(VnextVehicleTruth truth,
                                            long readbackRequestStartedAtMs,
                                            long atMs,
                                            long sourceEpoch,
                                            long sourceSequence) {
            if (truth == null || readbackRequestStartedAtMs < 0L
                    || atMs < readbackRequestStartedAtMs) {
                throw new IllegalArgumentException("causal readback required");
            }
            // Negative positions are refused, so this readback always goes through the epoch and
            // sequence fences.
            if (sourceEpoch < 0L || sourceSequence < 0L) {
                throw new IllegalArgumentException("source identity required");
            }
            return new Event(UUID.randomUUID().toString(), EventKind.VEHICLE_TRUTH, false, 0,
                    atMs, truth, sourceEpoch, sourceSequence, "", "", -1L, -1L,
                    readbackRequestStartedAtMs);
        }

        /** HVAC readback carrying a source position, fenced like source events. */
        public static Event hvacReadback(VnextVehicleTruth truth,
                                         long readbackRequestStartedAtMs,
                                         long atMs,
                                         long sourceEpoch,
                                         long sourceSequence) {
            if (truth == null || readbackRequestStartedAtMs < 0L
                    || atMs < readbackRequestStartedAtMs) {
                throw new IllegalArgumentException("causal readback required");
            }
            if (sourceEpoch < 0L || sourceSequence < 0L) {
                throw new IllegalArgumentException("source identity required");
            }
            // Merges into the same VnextVehicleTruth as vehicle readbacks, but reduce never
            // changes the lock beliefs on HVAC_TRUTH.
            return new Event(UUID.randomUUID().toString(), EventKind.HVAC_TRUTH, false, 0,
                    atMs, truth, sourceEpoch, sourceSequence, "", "", -1L, -1L,
                    readbackRequestStartedAtMs);
        }

        public static Event effectConfirmed(VnextControlIntent.Kind kind, long atMs) {
            // Carries only the kind ordinal. With empty correlation and attempt ids it cannot pass
            // the identity check in reduce and is always held as STALE_EFFECT_CALLBACK.
            return new Event(EventKind.EFFECT_CONFIRMED, true, kind.ordinal(), atMs, null);
        }

        /** Effect confirmation bound to an intent, without attempt id or readback. */
        public static Event effectConfirmed(VnextControlIntent.Kind kind,
                                            String intentId,
                                            long episodeId,
                                            long credentialGeneration,
                                            long atMs) {
            // The attempt id is empty, and reduce requires a non-empty active attempt id equal to
            // the event's, so this too is held as STALE_EFFECT_CALLBACK.
            return new Event(UUID.randomUUID().toString(), EventKind.EFFECT_CONFIRMED,
                    true, kind.ordinal(), atMs, null, 0L, -1L,
                    intentId, episodeId, credentialGeneration);
        }

        /** Unknown effect outcome bound to the active attempt. */
        public static Event effectUnknown(String intentId,
                                          String attemptId,
                                          long episodeId,
                                          long credentialGeneration,
                                          long atMs) {
            // Matched only when intent, attempt, episode and generation all equal the active ones.
            return new Event(UUID.randomUUID().toString(), EventKind.EFFECT_UNKNOWN,
                    false, 0, atMs, null, 0L, -1L,
                    intentId, attemptId, episodeId, credentialGeneration);
        }

        /** Effect confirmation bound to an attempt but without readback truth. */
        public static Event effectConfirmed(VnextControlIntent.Kind kind,
                                            String intentId,
                                            String attemptId,
                                            long episodeId,
                                            long credentialGeneration,
                                            long atMs) {
            // Identity can match, but with null truth reduce holds it as EFFECT_READBACK_REQUIRED
            // and the command stays in flight.
            return new Event(UUID.randomUUID().toString(), EventKind.EFFECT_CONFIRMED,
                    true, kind.ordinal(), atMs, null, 0L, -1L,
                    intentId, attemptId, episodeId, credentialGeneration);
        }

        /** Effect confirmation carrying readback truth for the bound intent and attempt. */
        public static Event effectConfirmed(VnextControlIntent.Kind kind,
                                            String intentId,
                                            String attemptId,
                                            long episodeId,
                                            long credentialGeneration,
                                            VnextVehicleTruth readbackTruth,
                                            long atMs) {
            // The only factory whose event can complete a command: readbackTruth must agree with
            // the lock or HVAC state the active kind expects.
            return new Event(UUID.randomUUID().toString(), EventKind.EFFECT_CONFIRMED,
                    true, kind.ordinal(), atMs, readbackTruth, 0L, -1L,
                    intentId, attemptId, episodeId, credentialGeneration);
        }

        /** Coordinator acceptance bound to the exact attempt. */
        public static Event commandAccepted(String intentId,
                                            String attemptId,
                                            long episodeId,
                                            long credentialGeneration,
                                            long atMs) {
            // attemptId must be non-empty; reduce holds an empty one as STALE_COMMAND_ACCEPT.
            return new Event(UUID.randomUUID().toString(), EventKind.COMMAND_ACCEPTED,
                    true, 0, atMs, null, 0L, -1L,
                    intentId, attemptId, episodeId, credentialGeneration);
        }

        /** Uncorrelated cancel; it cannot match an active attempt. */
        public static Event commandCanceled(long atMs) {
            return new Event(EventKind.COMMAND_CANCELED, false, 0, atMs, null);
        }

        public static Event commandCanceled(String intentId,
                                            String attemptId,
                                            long episodeId,
                                            long credentialGeneration,
                                            long atMs) {
            // Matches only after an attempt id has been bound to the active command.
            return new Event(UUID.randomUUID().toString(), EventKind.COMMAND_CANCELED,
                    false, 0, atMs, null, 0L, -1L, intentId, attemptId,
                    episodeId, credentialGeneration);
        }

        public static Event commandRejected(String intentId,
                                            long episodeId,
                                            long credentialGeneration,
                                            long atMs) {
            // Carries no attempt id; reduce accepts it only while the active attempt id is still
            // empty, that is, before acceptance.
            return new Event(UUID.randomUUID().toString(), EventKind.COMMAND_REJECTED,
                    false, 0, atMs, null, 0L, -1L, intentId, "",
                    episodeId, credentialGeneration);
        }

        /** The accepted attempt could not be delivered; it is retired. */
        public static Event deliveryFailed(String intentId,
                                           String attemptId,
                                           long episodeId,
                                           long credentialGeneration,
                                           long atMs) {
            // Uses the same four-part identity match as a correlated cancel.
            return new Event(UUID.randomUUID().toString(), EventKind.DELIVERY_FAILED,
                    false, 0, atMs, null, 0L, -1L, intentId, attemptId,
                    episodeId, credentialGeneration);
        }

        /**
         * Event with a caller-supplied id and source position, so replays are
         * detected by id and source-ordered kinds are fenced by epoch and sequence.
         */
        public static Event identified(EventKind kind,
                                       boolean flag,
                                       int value,
                                       long atMs,
                                       String eventId,
                                       long sourceEpoch,
                                       long sourceSequence) {
            return identified(kind, flag, value, null, atMs, eventId, sourceEpoch, sourceSequence);
        }

        public static Event identified(EventKind kind,
                                       boolean flag,
                                       int value,
                                       VnextVehicleTruth truth,
                                       long atMs,
                                       String eventId,
                                       long sourceEpoch,
                                       long sourceSequence) {
            // An empty id is refused because the duplicate check keys on it.
            if (eventId == null || eventId.isEmpty()) {
                throw new IllegalArgumentException("eventId required");
            }
            // Correlation stays empty, so these events suit observation kinds. The source position
            // is used as given, with -1 meaning unknown.
            return new Event(eventId, kind, flag, value, atMs, truth, sourceEpoch, sourceSequence,
                    "", -1L, -1L);
        }
    }

    /** Begins a manual command without an attempt id. */
    public Result beginManual(State state, VnextControlIntent intent, long atMs) {
        // With an empty attempt id, the command waits for COMMAND_ACCEPTED, and until then a
        // COMMAND_REJECTED can retire it.
        return beginManual(state, intent, "", atMs);
    }

    /**
     * Kinds that pass through the epoch, sequence and time fences and whose acceptance advances
     * lastAcceptedAtMs and the stored position; FAR_COLLAPSED and the lifecycle kinds bypass all
     * of this.
     */
    private static boolean isSourceOrderedEvent(EventKind kind) {
        switch (kind) {
            case VEHICLE_TRUTH:
            case HVAC_TRUTH:
            case FAR_CONFIRMED:
            case PROXIMITY:
            case RSSI:
            case STEP:
            case APPROACH_CONFIRMED:
            case BLE_LOST:
            case BLE_REACQUIRED:
            case AUDIO_BT:
            case GATT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Starts a manual command outside reduce's own proposal path. Checks run in order: manual
     * origin, then the in-flight hold, then the intent's episode against the ledger's current
     * episode and its generation against this reducer's. On success only the active-command fields
     * change; the episode beliefs change later, on a confirmed effect.
     */
    public Result beginManual(State state, VnextControlIntent intent, String attemptId, long nowMs) {
        if (state == null || intent == null || !intent.isManual()) {
            // A null state comes back unchanged along with the reject.
            return new Result(state, null, VnextDecision.reject("MANUAL_ORIGIN_REQUIRED"));
        }
        if (state.commandInFlight) {
            return new Result(state, null, VnextDecision.hold("COMMAND_IN_FLIGHT"));
        }
        if (intent.episodeId != state.ledger.episodeId
                || intent.credentialGeneration != credentialGeneration) {
            return new Result(state, null, VnextDecision.reject("MANUAL_CONTEXT_STALE"));
        }
        // lastAcceptedAtMs becomes nowMs, so a later source-ordered event in the same epoch with
        // an earlier atMs is held as TIME_REVERSED.
        State active = new State(state.ledger, state.truth, true,
                state.unlockedThisEpisode, state.lockedThisEpisode, state.lockedWhileFar,
                intent.intentId, attemptId, intent.kind,
                intent.episodeId, intent.credentialGeneration, nowMs,
                state.lastSourceEpoch, state.lastSourceSequence, state.seenEventIds);
        return new Result(active, intent, VnextDecision.allow("MANUAL_ACCEPTED"));
    }

    /** Bind an automatic candidate to the exact active generation at submission time. */
    public Result beginAutomatic(State state, VnextControlIntent intent, String attemptId, long nowMs) {
        // Mirrors beginManual for non-manual intents. reduce's own ALLOW path already marks its
        // candidate in flight, so passing that returned state here yields COMMAND_IN_FLIGHT.
        if (state == null || intent == null || intent.isManual()) {
            return new Result(state, null, VnextDecision.reject("AUTOMATIC_ORIGIN_REQUIRED"));
        }
        if (state.commandInFlight) {
            return new Result(state, null, VnextDecision.hold("COMMAND_IN_FLIGHT"));
        }
        if (intent.episodeId != state.ledger.episodeId
                || intent.credentialGeneration != credentialGeneration) {
            return new Result(state, null, VnextDecision.reject("AUTOMATIC_CONTEXT_STALE"));
        }
        State active = new State(state.ledger, state.truth, true,
                state.unlockedThisEpisode, state.lockedThisEpisode, state.lockedWhileFar,
                intent.intentId, attemptId, intent.kind,
                intent.episodeId, intent.credentialGeneration, nowMs,
                state.lastSourceEpoch, state.lastSourceSequence, state.seenEventIds);
        return new Result(active, intent, VnextDecision.allow("AUTOMATIC_ACCEPTED"));
    }

    /**
     * Pairs the next state with at most one candidate and the decision. Within this class, the
     * candidate is non-null only when a begin call or the policy in reduce allows it.
     */
    public static final class Result {
        public final State state;
        public final VnextControlIntent candidate;
        public final VnextDecision decision;

        private Result(State state, VnextControlIntent candidate, VnextDecision decision) {
            this.state = state;
            this.candidate = candidate;
            this.decision = decision;
        }

        /** Result carrying a state and decision without a candidate. */
        public static Result withoutMutation(State state, VnextDecision decision) {
            return new Result(state, null, decision);
        }

        /**
         * Lets callers outside this class build a result that carries a candidate.
         */
        public static Result finalized(State state, VnextControlIntent candidate,
                                       VnextDecision decision) {
            return new Result(state, candidate, decision);
        }
    }

    /**
     * The checks that can return previous unchanged come first: missing input, duplicate id, then,
     * for source-ordered kinds, a stale epoch, a repeated or older sequence, or reversed time. A
     * single switch then applies the event, episode and lock-belief cleanup follows, and only
     * observation kinds can go on to produce a candidate.
     */
    public Result reduce(State previous, Event event) {
        if (previous == null || event == null) return new Result(previous, null, VnextDecision.reject("INPUT_MISSING"));
        // Duplicate ids are held without touching state, so replaying an integrated event is
        // harmless.
        if (previous.seenEventIds.contains(event.eventId)) {
            return new Result(previous, null, VnextDecision.hold("DUPLICATE_EVENT"));
        }
        boolean sourceOrdered = isSourceOrderedEvent(event.kind);
        // Applies only when both epochs are known. Example: lastSourceEpoch 3 and event epoch 2
        // gives STALE_SOURCE_EPOCH; an event epoch of -1 skips the check.
        if (sourceOrdered && event.sourceEpoch >= 0L
                && previous.lastSourceEpoch >= 0L
                && event.sourceEpoch < previous.lastSourceEpoch) {
            return new Result(previous, null, VnextDecision.hold("STALE_SOURCE_EPOCH"));
        }
        // Example: last position epoch 2, sequence 7; an event at epoch 2 with sequence 7 or 5 is
        // held, sequence 8 passes, and any sequence at a newer epoch passes.
        if (sourceOrdered && event.sourceSequence >= 0L
                && event.sourceEpoch == previous.lastSourceEpoch
                && event.sourceSequence <= previous.lastSourceSequence) {
            // Within one epoch the source sequence is a total order; a delayed
            // event cannot revise anything already integrated.
            return new Result(previous, null, VnextDecision.hold("OUT_OF_ORDER_EVENT"));
        }
        // In the same epoch with a known sequence, timestamps must not go backwards either.
        // Example: lastAcceptedAtMs 5000 and event atMs 4900 is held even with a higher sequence.
        if (sourceOrdered && event.sourceSequence >= 0L
                && event.sourceEpoch == previous.lastSourceEpoch
                && previous.lastAcceptedAtMs >= 0L
                && event.atMs < previous.lastAcceptedAtMs) {
            return new Result(previous, null, VnextDecision.hold("TIME_REVERSED"));
        }
        // An event with a known epoch but no sequence, such as an unpositioned vehicle readback at
        // epoch 0, is fenced by time alone.
        if (sourceOrdered && event.sourceSequence < 0L
                && event.sourceEpoch == previous.lastSourceEpoch
                && previous.lastAcceptedAtMs >= 0L
                && event.atMs < previous.lastAcceptedAtMs) {
            return new Result(previous, null, VnextDecision.hold("TIME_REVERSED"));
        }

        // Working copies that the switch edits; they become a new State only if no case returns
        // early.
        VnextObservationLedger ledger = previous.ledger;
        VnextVehicleTruth truth = previous.truth;
        boolean commandInFlight = previous.commandInFlight;
        boolean unlockedThisEpisode = previous.unlockedThisEpisode;
        boolean lockedThisEpisode = previous.lockedThisEpisode;
        boolean lockedWhileFar = previous.lockedWhileFar;
        String activeIntentId = previous.activeIntentId;
        String activeAttemptId = previous.activeAttemptId;
        long activeEpisodeId = previous.activeEpisodeId;
        long activeCredentialGeneration = previous.activeCredentialGeneration;
        VnextControlIntent.Kind activeKind = previous.activeKind;

        switch (event.kind) {
            case PROXIMITY:
                // Ledger transitions are delegated. If one moves the ledger to a new episode, the
                // check after the switch resets the beliefs.
                ledger = ledger.proximity(event.flag, event.atMs);
                break;
            case RSSI:
                ledger = ledger.rssi(event.value, event.flag, event.atMs);
                break;
            case FAR_CONFIRMED:
                ledger = ledger.farConfirmed(event.atMs);
                break;
            case FAR_COLLAPSED:
                ledger = ledger.farCollapsed(event.atMs);
                break;
            case STEP:
                ledger = ledger.step(event.flag, event.atMs);
                break;
            case APPROACH_CONFIRMED:
                ledger = ledger.approachConfirmed(event.atMs);
                break;
            case BLE_LOST:
                // value != 0 is the strong-disconnect marker set by bleLost.
                ledger = ledger.bleLost(event.flag, event.value != 0, event.atMs);
                break;
            case BLE_REACQUIRED:
                ledger = ledger.bleReacquired(event.atMs);
                break;
            case AUDIO_BT:
                ledger = ledger.audioBt(event.flag, event.atMs);
                break;
            case GATT:
                ledger = ledger.gatt(event.flag, event.atMs);
                break;
            case VEHICLE_TRUTH:
                // Truth-kind events without truth are rejected outright.
                if (event.truth == null) return new Result(previous, null, VnextDecision.reject("TRUTH_MISSING"));
                // Once stored truth is bound to a vehicle, unbound truth is held and bound truth
                // must match the stored vin and binding id; while stored truth is unbound, any
                // truth is merged.
                if (truth.hasBinding() && !event.truth.hasBinding()) {
                    return new Result(previous, null, VnextDecision.hold("TRUTH_BINDING_REQUIRED"));
                }
                if (event.truth.hasBinding() && truth.hasBinding()
                        && !event.truth.matchesBinding(truth.vin, truth.bindingId)) {
                    return new Result(previous, null, VnextDecision.hold("TRUTH_BINDING_MISMATCH"));
                }
                // Merged before the lock check, so the check sees the combined truth rather than
                // the event's alone.
                truth = truth.mergeNewer(event.truth);
                // Authoritative lock truth flips the episode beliefs to match the car.
                if (truth.isLockTruthAuthoritative(event.atMs)) {
                    if (truth.lock.value == VnextVehicleTruth.LockState.UNLOCKED) {
                        // The car reports unlocked after an episode lock: the lock belief is
                        // lifted and the unlock is recorded, so no automatic unlock repeats.
                        if (lockedThisEpisode) {
                            // Called with authoritativeUnlockedTruth set, so it returns true and
                            // the latch clears.
                            if (clearsLockedWhileFar(false, true, false)) {
                                lockedWhileFar = false;
                            }
                            unlockedThisEpisode = true;
                            lockedThisEpisode = false;
                        }
                    } else if (truth.lock.value == VnextVehicleTruth.LockState.LOCKED
                            && unlockedThisEpisode) {
                        // The car reports locked after an episode unlock: the lock is recorded.
                        // The latch is set only by a confirmed lock effect, so it stays false
                        // here.
                        unlockedThisEpisode = false;
                        lockedThisEpisode = true;
                        lockedWhileFar = false;
                    }
                }
                break;
            case HVAC_TRUTH:
                if (event.truth == null) return new Result(previous, null, VnextDecision.reject("TRUTH_MISSING"));
                if (truth.hasBinding() && !event.truth.hasBinding()) {
                    return new Result(previous, null, VnextDecision.hold("TRUTH_BINDING_REQUIRED"));
                }
                if (event.truth.hasBinding() && truth.hasBinding()
                        && !event.truth.matchesBinding(truth.vin, truth.bindingId)) {
                    return new Result(previous, null, VnextDecision.hold("TRUTH_BINDING_MISMATCH"));
                }
                // HVAC truth passes the same binding checks but never changes the lock beliefs.
                truth = truth.mergeNewer(event.truth);
                break;
            case COMMAND_ACCEPTED:
                // Acceptance binds the attempt id to the active intent; it is
                // not effect proof, so the command stays in flight.
                if (activeIntentId.equals(event.correlationId)
                        && activeEpisodeId == event.correlationEpisodeId
                        && activeCredentialGeneration == event.correlationCredentialGeneration
                        && !event.attemptId.isEmpty()) {
                    // Repeating the same attempt id is accepted again without change; a different
                    // id after one is bound is held.
                    if (!activeAttemptId.isEmpty() && !activeAttemptId.equals(event.attemptId)) {
                        return new Result(previous, null, VnextDecision.hold("CONFLICTING_COMMAND_ACCEPT"));
                    }
                    activeAttemptId = event.attemptId;
                } else {
                    // Acceptance for another intent, episode or generation, or with an empty
                    // attempt id, is held.
                    return new Result(previous, null, VnextDecision.hold("STALE_COMMAND_ACCEPT"));
                }
                break;
            case EFFECT_CONFIRMED: {
                // Every identity part must match, including the kind ordinal. An attempt id must
                // already be bound, so acceptance, or a begin call given an attempt id, must come
                // before confirmation.
                if (activeIntentId.isEmpty() || activeAttemptId.isEmpty() || activeKind == null
                        || activeKind.ordinal() != event.value
                        || !activeIntentId.equals(event.correlationId)
                        || !activeAttemptId.equals(event.attemptId)
                        || activeEpisodeId != event.correlationEpisodeId
                        || activeCredentialGeneration != event.correlationCredentialGeneration) {
                    return new Result(previous, null, VnextDecision.hold("STALE_EFFECT_CALLBACK"));
                }
                // A matching identity without physical-state evidence is not
                // completion.
                if (event.truth == null) {
                    return new Result(previous, null, VnextDecision.hold("EFFECT_READBACK_REQUIRED"));
                }
                // Used only for LOCK and UNLOCK; for other kinds the lock checks below are
                // skipped.
                VnextVehicleTruth.LockState expectedLock = activeKind == VnextControlIntent.Kind.UNLOCK
                        ? VnextVehicleTruth.LockState.UNLOCKED
                        : VnextVehicleTruth.LockState.LOCKED;
                if (activeKind == VnextControlIntent.Kind.LOCK
                        || activeKind == VnextControlIntent.Kind.UNLOCK) {
                    // Lock readback must be fresh at atMs and known. Stale or UNKNOWN counts as
                    // silent, and the opposite value contradicts; either way the command stays in
                    // flight.
                    if (!event.truth.lock.isFresh(event.atMs)
                            || event.truth.lock.value == VnextVehicleTruth.LockState.UNKNOWN) {
                        return new Result(previous, null,
                                VnextDecision.hold("EFFECT_READBACK_SILENT"));
                    }
                    if (event.truth.lock.value != expectedLock) {
                        return new Result(previous, null,
                                VnextDecision.hold("EFFECT_READBACK_CONTRADICTED"));
                    }
                }
                if (activeKind == VnextControlIntent.Kind.HVAC_ON
                        || activeKind == VnextControlIntent.Kind.HVAC_OFF) {
                    VnextVehicleTruth.HvacState expectedHvac = activeKind ==
                            VnextControlIntent.Kind.HVAC_ON
                            ? VnextVehicleTruth.HvacState.ON
                            : VnextVehicleTruth.HvacState.OFF;
                    // HVAC kinds need authoritative HVAC truth equal to the expected state;
                    // anything else keeps the command in flight.
                    if (!event.truth.isHvacTruthAuthoritative(event.atMs)
                            || event.truth.hvac.value != expectedHvac) {
                        return new Result(previous, null,
                                VnextDecision.hold("HVAC_READBACK_MISMATCH"));
                    }
                }
                // Truth is merged only after every readback check passes.
                truth = truth.mergeNewer(event.truth);
                // Beliefs change only when the command belongs to the ledger's current episode; a
                // completion from an earlier episode just retires the command. Example: a command
                // begun in episode 4 and confirmed while the ledger is in episode 5 leaves the
                // flags untouched.
                boolean currentEpisode = activeEpisodeId == ledger.episodeId;
                if (currentEpisode && event.value == VnextControlIntent.Kind.UNLOCK.ordinal()) {
                    // Called with causalUnlockReadback set, so it returns true and the latch
                    // clears.
                    if (clearsLockedWhileFar(false, false, true)) {
                        lockedWhileFar = false;
                    }
                    unlockedThisEpisode = true;
                    lockedThisEpisode = false;
                }
                if (currentEpisode && event.value == VnextControlIntent.Kind.LOCK.ordinal()) {
                    // Example: ledger near gives latch false; ledger not near gives latch true,
                    // which keeps the lock belief in force on later departure edges.
                    lockedWhileFar = setsLockedWhileFar(true, ledger.near);
                    unlockedThisEpisode = false;
                    lockedThisEpisode = true;
                }
                // Clearing the identity and the in-flight flag lets the next candidate or begin
                // call proceed.
                activeIntentId = "";
                activeAttemptId = "";
                commandInFlight = false;
                activeKind = null;
                break;
            }
            case EFFECT_UNKNOWN:
                // Both ids must be non-empty, so an attempt must already be bound.
                if (event.correlationId.isEmpty() || event.attemptId.isEmpty()
                        || !activeIntentId.equals(event.correlationId)
                        || !activeAttemptId.equals(event.attemptId)
                        || activeEpisodeId != event.correlationEpisodeId
                        || activeCredentialGeneration != event.correlationCredentialGeneration) {
                    return new Result(previous, null, VnextDecision.hold("STALE_EFFECT_UNKNOWN"));
                }
                // An unknown outcome ends the attempt but is not effect evidence.
                activeIntentId = "";
                activeAttemptId = "";
                commandInFlight = false;
                activeKind = null;
                break;
            case COMMAND_CANCELED:
                // Empty ids, as from commandCanceled(atMs), always fail this check.
                if (event.correlationId.isEmpty() || event.attemptId.isEmpty()
                        || !activeIntentId.equals(event.correlationId)
                        || !activeAttemptId.equals(event.attemptId)
                        || activeEpisodeId != event.correlationEpisodeId
                        || activeCredentialGeneration != event.correlationCredentialGeneration) {
                    return new Result(previous, null, VnextDecision.hold("STALE_COMMAND_CANCEL"));
                }
                activeIntentId = "";
                activeAttemptId = "";
                commandInFlight = false;
                activeKind = null;
                break;
            case COMMAND_REJECTED:
                // Rejection is valid only before acceptance binds an attempt. Once activeAttemptId
                // is set, a reject is held, and the command must end through an effect, unknown,
                // cancel or delivery failure.
                if (event.correlationId.isEmpty() || !activeAttemptId.isEmpty()
                        || !activeIntentId.equals(event.correlationId)
                        || activeEpisodeId != event.correlationEpisodeId
                        || activeCredentialGeneration != event.correlationCredentialGeneration) {
                    return new Result(previous, null, VnextDecision.hold("STALE_COMMAND_REJECT"));
                }
                // Rejection is explicit command refusal, not physical effect.
                activeIntentId = "";
                // activeAttemptId is already empty here, so it needs no reset.
                commandInFlight = false;
                activeKind = null;
                break;
            case DELIVERY_FAILED:
                // Same four-part identity match as a correlated cancel.
                if (event.correlationId.isEmpty() || event.attemptId.isEmpty()
                        || !activeIntentId.equals(event.correlationId)
                        || !activeAttemptId.equals(event.attemptId)
                        || activeEpisodeId != event.correlationEpisodeId
                        || activeCredentialGeneration != event.correlationCredentialGeneration) {
                    return new Result(previous, null, VnextDecision.hold("STALE_DELIVERY_FAILURE"));
                }
                // A failed delivery retires the attempt without effect proof.
                activeIntentId = "";
                activeAttemptId = "";
                commandInFlight = false;
                activeKind = null;
                break;
        }

        // A new ledger episode resets the per-episode lock/unlock beliefs.
        if (ledger.episodeId != previous.ledger.episodeId) {
            lockedThisEpisode = false;
            // Called with newEpisode set, so it returns true; the episode then starts with all
            // three beliefs cleared.
            if (clearsLockedWhileFar(true, false, false)) {
                lockedWhileFar = false;
                unlockedThisEpisode = false;
            } else {
                unlockedThisEpisode = false;
            }
        }
        // Example: locked while near (latch false), then FAR_CONFIRMED without authoritative
        // LOCKED truth. The belief drops, so a fresh LOCK candidate can be proposed on this same
        // event. Non-departure events keep the belief.
        if (lockedThisEpisode && !lockBeliefStillBlocks(
                lockedThisEpisode, lockedWhileFar, truth, event)) {
            lockedThisEpisode = false;
            lockedWhileFar = false;
        }

        // Only source-ordered events advance the time fence; lifecycle events leave it where it
        // was.
        long nextAcceptedAtMs = sourceOrdered ? event.atMs : previous.lastAcceptedAtMs;
        // The stored position advances only for known parts, so a -1 keeps the previous epoch or
        // sequence.
        State next = new State(ledger, truth, commandInFlight, unlockedThisEpisode, lockedThisEpisode,
                lockedWhileFar, activeIntentId, activeAttemptId, activeKind,
                activeEpisodeId, activeCredentialGeneration, nextAcceptedAtMs,
                sourceOrdered && event.sourceEpoch >= 0L ? event.sourceEpoch : previous.lastSourceEpoch,
                sourceOrdered && event.sourceSequence >= 0L ? event.sourceSequence : previous.lastSourceSequence,
                previous.nextSeen(event.eventId));
        // Lifecycle outcomes stop here with no candidate. COMMAND_ACCEPTED continues but is absent
        // from the candidate kinds below, so it ends as NO_CANDIDATE.
        if (event.kind == EventKind.EFFECT_CONFIRMED
                || event.kind == EventKind.EFFECT_UNKNOWN
                || event.kind == EventKind.COMMAND_CANCELED
                || event.kind == EventKind.COMMAND_REJECTED
                || event.kind == EventKind.DELIVERY_FAILED) {
            return new Result(next, null, VnextDecision.hold("COMMAND_STATE_UPDATED"));
        }

        // Built from the updated ledger at the event's time with the current thresholds, then
        // stamped with this reducer's generation.
        VnextEvidencePacket evidence = ledger.toEvidence(vin, bindingId, event.atMs, unlockRssi, lockRssi)
                .withCredentialGeneration(credentialGeneration);
        VnextControlIntent intent = null;
        // A strong-disconnect BLE loss while the ledger still reports near yields no candidate at
        // all.
        if (event.kind == EventKind.BLE_LOST && event.value != 0 && ledger.near) {
            return new Result(next, null, VnextDecision.hold("NO_CANDIDATE"));
        }
        // FAR_COLLAPSED, GATT, HVAC_TRUTH and COMMAND_ACCEPTED are absent, so they update state
        // without proposing anything.
        if (event.kind == EventKind.PROXIMITY || event.kind == EventKind.RSSI
                || event.kind == EventKind.FAR_CONFIRMED
                || event.kind == EventKind.STEP || event.kind == EventKind.APPROACH_CONFIRMED
                || event.kind == EventKind.BLE_LOST || event.kind == EventKind.BLE_REACQUIRED
                || event.kind == EventKind.AUDIO_BT || event.kind == EventKind.VEHICLE_TRUTH) {
            if (evidence.near && evidence.approachEvidence && !unlockedThisEpisode) {
            // Near with approach evidence proposes an unlock once per episode.
            intent = new VnextControlIntent(VnextControlIntent.Kind.UNLOCK, VnextControlIntent.Origin.AUTO_APPROACH,
                    vin, bindingId, ledger.episodeId, credentialGeneration, event.atMs);
            } else if (!evidence.near
                    && (evidence.farConfirmed || evidence.bleLostConfirmed)
                    && !lockedThisEpisode) {
            // Lock needs not near, plus confirmed far or a confirmed BLE loss, and no lock belief
            // left after the cleanup above.
            intent = new VnextControlIntent(VnextControlIntent.Kind.LOCK, VnextControlIntent.Origin.AUTO_DEPARTURE,
                    vin, bindingId, ledger.episodeId, credentialGeneration, event.atMs);
            }
        }
        if (intent == null) {
            return new Result(next, null, VnextDecision.hold("NO_CANDIDATE"));
        }
        // The context carries the in-flight flag and the beliefs as updated by this event, along
        // with the current audio leg and switches, so an updateConfiguration call affects the very
        // next evaluation.
        VnextDecision decision = policy.evaluate(intent, truth, evidence,
                new VnextPolicy.Context(commandInFlight, false, unlockedThisEpisode, lockedThisEpisode,
                        audioBtConfigured, autoUnlockEnabled, autoLockEnabled, credentialGeneration,
                        ledger.episodeId),
                event.atMs);
        if (decision.disposition == VnextDecision.Disposition.ALLOW) {
            // Only a candidate the shared policy allows becomes the command in flight.
            next = new State(ledger, truth, true, unlockedThisEpisode, lockedThisEpisode,
                    lockedWhileFar,
                    intent.intentId, "", intent.kind, ledger.episodeId, credentialGeneration, event.atMs,
                    sourceOrdered && event.sourceEpoch >= 0L ? event.sourceEpoch : previous.lastSourceEpoch,
                    sourceOrdered && event.sourceSequence >= 0L ? event.sourceSequence : previous.lastSourceSequence,
                    previous.nextSeen(event.eventId));
            // The attempt id is empty, so the caller must send COMMAND_ACCEPTED with the attempt
            // id before the effect can be confirmed; a COMMAND_REJECTED before that retires the
            // command.
            return new Result(next, intent, decision);
        }
        // A held or rejected candidate still returns the updated state; only the proposal is
        // dropped.
        return new Result(next, null, decision);
    }

    static boolean isDepartureEdge(Event event) {
        // Used by lockBeliefStillBlocks; a null event is never a departure edge.
        if (event == null) return false;
        if (event.kind == EventKind.FAR_CONFIRMED) return true;
        // A confirmed loss without the strong-disconnect flag counts as departure.
        return event.kind == EventKind.BLE_LOST && event.flag && event.value == 0;
    }

    /**
     * Whether the episode's lock belief keeps blocking another automatic lock.
     * On a departure edge it holds only while locked far, or when current
     * authoritative truth says the car is locked.
     */
    static boolean lockBeliefStillBlocks(boolean lockedThisEpisode,
                                         boolean lockedWhileFar,
                                         VnextVehicleTruth truth,
                                         Event event) {
        // Example: locked, latch false, truth authoritative and LOCKED at atMs gives true; the
        // same with stale or UNLOCKED truth gives false, and reduce drops the lock belief.
        if (!lockedThisEpisode) return false;
        if (!isDepartureEdge(event)) return true;
        if (lockedWhileFar) return true;
        return truth != null && truth.isLockTruthAuthoritative(event.atMs)
                && truth.lock != null && truth.lock.value == VnextVehicleTruth.LockState.LOCKED;
    }

    /**
     * A new episode, authoritative unlocked truth or a confirmed unlock readback
     * clears the locked-while-far latch.
     */
    static boolean clearsLockedWhileFar(boolean newEpisode,
                                        boolean authoritativeUnlockedTruth,
                                        boolean causalUnlockReadback) {
        // Any one flag suffices. Each call in reduce sets exactly one argument, so it returns true
        // there.
        return newEpisode || authoritativeUnlockedTruth || causalUnlockReadback;
    }

    /**
     * Latches only for a completed lock while the ledger is not near.
     */
    static boolean setsLockedWhileFar(boolean lockCompleted, boolean ledgerNear) {
        return lockCompleted && !ledgerNear;
    }
}
