/*
 * Represents one request to lock, unlock or switch HVAC on or off, tied to a vehicle, a binding,
 * an episode and a credential generation. The public constructor mints a new random intentId.
 * restore keeps a stored id but sends the other fields through the same normalization, which trims
 * vin and bindingId and turns null into an empty string.
 */
package com.cyvovik.bydautolock.core.vnext;

import java.util.UUID;

public final class VnextControlIntent {
    public enum Origin { USER, AUTO_APPROACH, AUTO_DEPARTURE, ROUTINE, WIDGET, SYSTEM }
    public enum Kind { LOCK, UNLOCK, HVAC_ON, HVAC_OFF }

    public final String intentId;
    public final Kind kind;
    public final Origin origin;
    public final String vin;
    public final String bindingId;
    public final long episodeId;
    public final long credentialGeneration;
    public final long issuedAtMs;

    public VnextControlIntent(Kind kind,
                              Origin origin,
                              String vin,
                              String bindingId,
                              long episodeId,
                              long credentialGeneration,
                              long issuedAtMs) {
        if (kind == null || origin == null) {
            throw new IllegalArgumentException("intent kind/origin required");
        }
        // Each construction gets a fresh id, so two intents with identical fields are still
        // distinct.
        this.intentId = UUID.randomUUID().toString();
        this.kind = kind;
        this.origin = origin;
        this.vin = vin == null ? "" : vin.trim();
        this.bindingId = bindingId != null ? bindingId.trim() : "";
        this.episodeId = episodeId;
        this.credentialGeneration = credentialGeneration;
        this.issuedAtMs = issuedAtMs;
    }

    public static VnextControlIntent restore(String intentId,
                                             Kind kind,
                                             Origin origin,
                                             String vin,
                                             String bindingId,
                                             long episodeId,
                                             long credentialGeneration,
                                             long issuedAtMs) {
        if (intentId == null || intentId.isEmpty() || kind == null || origin == null) {
            throw new IllegalArgumentException("intent identity is required");
        }
        // This instance exists only to apply the public constructor's checks and trimming. Its
        // random id is discarded, and for example a vin of " ABC " is restored as "ABC".
        VnextControlIntent base = new VnextControlIntent(kind, origin, vin, bindingId,
                episodeId, credentialGeneration, issuedAtMs);
        return new VnextControlIntent(intentId, base.kind, base.origin, base.vin, base.bindingId,
                base.episodeId, base.credentialGeneration, base.issuedAtMs);
    }

    private VnextControlIntent(String intentId, Kind kind, Origin origin, String vin,
                               String bindingId, long episodeId, long credentialGeneration,
                               long issuedAtMs) {
        this.intentId = intentId;
        this.kind = kind;
        this.origin = origin;
        // Trimming again is harmless here because restore already passes trimmed values.
        this.vin = vin == null ? "" : vin.trim();
        this.bindingId = bindingId != null ? bindingId.trim() : "";
        this.episodeId = episodeId;
        this.credentialGeneration = credentialGeneration;
        this.issuedAtMs = issuedAtMs;
    }

    public boolean isManual() {
        // Only USER and WIDGET count as manual. ROUTINE, SYSTEM and both AUTO origins do not.
        return origin == Origin.USER || origin == Origin.WIDGET;
    }

    public boolean isDoorCommand() {
        return kind == Kind.LOCK || kind == Kind.UNLOCK;
    }
}
