package com.cyvovik.bydautolock.core.vnext;

/** Records command attempts and their phase transitions. */
public interface VnextCommandJournal {
    /**
     * The gateway turns DUPLICATE into HOLD "JOURNAL_DUPLICATE" and discards the attempt it built.
     */
    enum Reservation { RESERVED, DUPLICATE }

    Reservation reserveAndRecord(VnextControlIntent intent, VnextCommandAttempt attempt);

    VnextCommandAttempt transition(String intentId,
                                   String attemptId,
                                   VnextCommandAttempt.Phase expectedPhase,
                                   VnextCommandAttempt.Phase nextPhase);

    VnextCommandAttempt find(String intentId);

    /** Clears the unknown-effect fence for the given vehicle binding and command kind. */
    boolean clearUnknownEffectFence(String vin, String bindingId, VnextControlIntent.Kind kind);
}
