/*
 * Describes one dispatch attempt of a control intent: identity, vehicle binding, episode,
 * credential generation and a phase. Instances are immutable. transition returns a copy in the
 * next phase after checking a fixed phase graph, and throws on any move outside it. Public
 * constructors generate a random attemptId, while restore rebuilds an attempt from stored fields
 * after validating its identity.
 */
package com.cyvovik.bydautolock.core.vnext;

import java.util.UUID;

public final class VnextCommandAttempt {
    public final String attemptId;
    public final String intentId;
    public final VnextControlIntent.Kind kind;
    public final VnextControlIntent.Origin origin;
    public final String vin;
    public final String bindingId;
    public final long episodeId;
    public final long credentialGeneration;
    public final Phase phase;

    /**
     * Used when no intent object is available: origin becomes SYSTEM, vin and bindingId are empty,
     * and episodeId and credentialGeneration are -1L.
     */
    public VnextCommandAttempt(String intentId, VnextControlIntent.Kind kind, Phase phase) {
        this(UUID.randomUUID().toString(), intentId, kind,
                VnextControlIntent.Origin.SYSTEM, "", "", -1L, -1L, phase);
    }

    /**
     * Copies the whole identity from the intent, so a null intent throws NullPointerException.
     */
    public VnextCommandAttempt(VnextControlIntent intent, Phase phase) {
        this(UUID.randomUUID().toString(), intent.intentId, intent.kind,
                intent.origin, intent.vin, intent.bindingId, intent.episodeId,
                intent.credentialGeneration, phase);
    }

    public static VnextCommandAttempt restore(String attemptId,
                                              String intentId,
                                              VnextControlIntent.Kind kind,
                                              String vin,
                                              String bindingId,
                                              long episodeId,
                                              long credentialGeneration,
                                              Phase phase) {
        // Restores with origin SYSTEM for records that carry no origin.
        return restore(attemptId, intentId, kind, VnextControlIntent.Origin.SYSTEM,
                vin, bindingId, episodeId, credentialGeneration, phase);
    }

    public static VnextCommandAttempt restore(String attemptId,
                                              String intentId,
                                              VnextControlIntent.Kind kind,
                                              VnextControlIntent.Origin origin,
                                              String vin,
                                              String bindingId,
                                              long episodeId,
                                              long credentialGeneration,
                                              Phase phase) {
        // Empty ids are rejected as well as null ones. A null origin, vin or bindingId is
        // normalized instead of rejected.
        if (attemptId == null || attemptId.isEmpty() || intentId == null || intentId.isEmpty()
                || kind == null || phase == null) {
            throw new IllegalArgumentException("attempt identity is required");
        }
        return new VnextCommandAttempt(attemptId, intentId, kind,
                origin == null ? VnextControlIntent.Origin.SYSTEM : origin,
                vin == null ? "" : vin, bindingId == null ? "" : bindingId,
                episodeId, credentialGeneration, phase);
    }

    /**
     * Only origin is normalized here. The other arguments are stored as given, so normalizing vin
     * and bindingId is up to the callers.
     */
    private VnextCommandAttempt(String attemptId,
                                String intentId,
                                VnextControlIntent.Kind kind,
                                VnextControlIntent.Origin origin,
                                String vin,
                                String bindingId,
                                long episodeId,
                                long credentialGeneration,
                                Phase phase) {
        this.attemptId = attemptId;
        this.intentId = intentId;
        this.kind = kind;
        this.origin = origin == null ? VnextControlIntent.Origin.SYSTEM : origin;
        this.vin = vin;
        this.bindingId = bindingId;
        this.episodeId = episodeId;
        this.credentialGeneration = credentialGeneration;
        this.phase = phase;
    }

    /**
     * Validates before copying and leaves this instance untouched. For example, DISPATCH_PLANNED
     * to SENT_UNKNOWN returns a copy, while DELIVERY_ACKED to CANCELED throws
     * IllegalStateException.
     */
    public VnextCommandAttempt transition(Phase next) {
        if (next == null) throw new IllegalArgumentException("phase required");
        if (!isAllowed(phase, next)) {
            throw new IllegalStateException("invalid attempt transition " + phase + " -> " + next);
        }
        return new VnextCommandAttempt(attemptId, intentId, kind, origin, vin, bindingId,
                episodeId, credentialGeneration, next);
    }

    public static boolean isTerminal(Phase phase) {
        // Terminal here does not mean frozen. isAllowed still lets EFFECT_UNKNOWN move to
        // EFFECT_CONFIRMED or CANCELED, and DELIVERY_FAILED move to EFFECT_UNKNOWN or
        // EFFECT_CONFIRMED.
        return phase == Phase.EFFECT_CONFIRMED || phase == Phase.EFFECT_UNKNOWN
                || phase == Phase.DELIVERY_FAILED || phase == Phase.CANCELED;
    }

    private static boolean isAllowed(Phase from, Phase to) {
        // EFFECT_CONFIRMED and CANCELED fall to the default branch and have no outgoing
        // transitions. No phase may transition to itself.
        switch (from) {
            case DISPATCH_PLANNED:
                return to == Phase.SENT_UNKNOWN || to == Phase.EFFECT_UNKNOWN
                        || to == Phase.CANCELED;
            case SENT_UNKNOWN:
                return to == Phase.DELIVERY_ACKED || to == Phase.DELIVERY_FAILED
                        || to == Phase.EFFECT_UNKNOWN || to == Phase.EFFECT_CONFIRMED
                        || to == Phase.CANCELED;
            case DELIVERY_ACKED:
                return to == Phase.EFFECT_CONFIRMED || to == Phase.EFFECT_UNKNOWN;
            case DELIVERY_FAILED:
                return to == Phase.EFFECT_UNKNOWN || to == Phase.EFFECT_CONFIRMED;
            case EFFECT_UNKNOWN:
                return to == Phase.EFFECT_CONFIRMED || to == Phase.CANCELED;
            default:
                return false;
        }
    }

    public enum Phase {
        DISPATCH_PLANNED, SENT_UNKNOWN, DELIVERY_ACKED, EFFECT_CONFIRMED,
        DELIVERY_FAILED, EFFECT_UNKNOWN, CANCELED
    }
}
