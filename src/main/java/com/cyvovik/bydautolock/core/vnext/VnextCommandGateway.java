/*
 * Guards access to a command journal behind a policy check. submit evaluates the policy and, only
 * on ALLOW, reserves a DISPATCH_PLANNED attempt in the journal. reserveApproved makes the same
 * reservation without consulting the policy. Both paths report a journal duplicate as a HOLD
 * decision, and the remaining methods forward to the journal. Every method is synchronized on the
 * gateway.
 */
package com.cyvovik.bydautolock.core.vnext;

public final class VnextCommandGateway {
    private final VnextPolicy policy;
    private final VnextCommandJournal journal;

    public VnextCommandGateway(VnextPolicy policy, VnextCommandJournal journal) {
        if (policy == null || journal == null) {
            throw new IllegalArgumentException("gateway dependencies required");
        }
        this.policy = policy;
        this.journal = journal;
    }

    /** Evaluates policy and, if allowed, reserves a journaled attempt for the intent. */
    public synchronized Result submit(VnextControlIntent intent,
                                      VnextVehicleTruth truth,
                                      VnextEvidencePacket evidence,
                                      VnextPolicy.Context context,
                                      long nowMs) {
        VnextDecision decision = policy.evaluate(intent, truth, evidence, context, nowMs);
        // HOLD and REJECT decisions are returned unchanged, and nothing is written to the journal.
        if (decision.disposition != VnextDecision.Disposition.ALLOW) {
            return Result.denied(decision);
        }

        // The attempt is built before reservation and dropped when the journal reports a
        // duplicate.
        VnextCommandAttempt attempt =
                new VnextCommandAttempt(intent, VnextCommandAttempt.Phase.DISPATCH_PLANNED);
        if (journal.reserveAndRecord(intent, attempt) == VnextCommandJournal.Reservation.DUPLICATE) {
            return Result.denied(VnextDecision.hold("JOURNAL_DUPLICATE"));
        }
        return Result.accepted(attempt);
    }

    /**
     * Reserves a journaled attempt for an intent whose policy was already evaluated by the caller;
     * policy is not evaluated again here.
     */
    public synchronized Result reserveApproved(VnextControlIntent intent) {
        // A null intent becomes a REJECT with no journal access.
        if (intent == null) return Result.denied(VnextDecision.reject("INPUT_MISSING"));
        VnextCommandAttempt attempt =
                new VnextCommandAttempt(intent, VnextCommandAttempt.Phase.DISPATCH_PLANNED);
        if (journal.reserveAndRecord(intent, attempt) == VnextCommandJournal.Reservation.DUPLICATE) {
            return Result.denied(VnextDecision.hold("JOURNAL_DUPLICATE"));
        }
        return Result.accepted(attempt);
    }

    public synchronized VnextCommandAttempt transition(String intentId,
                                                        String attemptId,
                                                        VnextCommandAttempt.Phase expectedPhase,
                                                        VnextCommandAttempt.Phase nextPhase) {
        return journal.transition(intentId, attemptId, expectedPhase, nextPhase);
    }

    public synchronized VnextCommandAttempt find(String intentId) {
        return journal.find(intentId);
    }

    public synchronized boolean clearUnknownEffectFence(String vin,
                                                        String bindingId,
                                                        VnextControlIntent.Kind kind) {
        return journal.clearUnknownEffectFence(vin, bindingId, kind);
    }

    /**
     * attempt is null exactly when the result was built by denied.
     */
    public static final class Result {
        public final VnextDecision decision;
        public final VnextCommandAttempt attempt;

        private Result(VnextDecision decision, VnextCommandAttempt attempt) {
            this.decision = decision;
            this.attempt = attempt;
        }

        public static Result denied(VnextDecision decision) {
            return new Result(decision, null);
        }

        public static Result accepted(VnextCommandAttempt attempt) {
            // Any accepted reservation reports ALLOW with reason JOURNALED, whatever decision
            // preceded it.
            return new Result(VnextDecision.allow("JOURNALED"), attempt);
        }
    }
}
