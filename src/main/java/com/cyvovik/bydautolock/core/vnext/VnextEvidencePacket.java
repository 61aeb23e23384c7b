/*
 * Holds one immutable snapshot of proximity evidence for a vin and binding: RSSI readings and
 * thresholds, near, far, approach and departure flags, BLE loss or reacquisition, audio Bluetooth
 * state and GATT authentication, with the times each was observed. Callers fill a Builder and call
 * build(), and the private constructor copies every builder field, trimming the two identifiers
 * and clamping the departure step count. withCredentialGeneration rebuilds a packet through the
 * same Builder path, so the copy gets the same normalization.
 */
package com.cyvovik.bydautolock.core.vnext;

/**
 * All fields are public and final and set only in the constructor, so a packet never changes after
 * build(); to vary a field, build a new packet.
 */
public final class VnextEvidencePacket {
    public final String vin;
    public final String bindingId;
    public final long episodeId;
    public final long credentialGeneration;
    public final long sourceEpoch;
    public final long observedAtMs;
    public final int filteredRssi;
    public final long rssiObservedAtMs;
    public final int unlockRssi;
    public final int lockRssi;
    public final boolean near;
    public final boolean nearFresh;
    public final boolean farConfirmed;
    public final boolean farFresh;
    public final boolean weakening;
    public final long weakeningObservedAtMs;
    public final boolean approachEvidence;
    public final boolean approachStrengthening;
    public final int departureSteps;
    public final boolean bleLostConfirmed;
    public final boolean bleReacquired;
    public final boolean audioBtConnected;
    public final boolean audioBtKnown;
    public final long audioBtObservedAtMs;
    public final boolean gattAuthenticated;
    public final boolean physicalDepartureProof;

    private VnextEvidencePacket(Builder builder) {
        // A null vin or bindingId becomes the empty string and surrounding whitespace is dropped,
        // so neither String field is ever null; for example "  ABC " is stored as "ABC".
        vin = clean(builder.vin);
        bindingId = clean(builder.bindingId);
        episodeId = builder.episodeId;
        credentialGeneration = builder.credentialGeneration;
        sourceEpoch = builder.sourceEpoch;
        observedAtMs = builder.observedAtMs;
        filteredRssi = builder.filteredRssi;
        rssiObservedAtMs = builder.rssiObservedAtMs;
        unlockRssi = builder.unlockRssi;
        lockRssi = builder.lockRssi;
        near = builder.near;
        nearFresh = builder.nearFresh;
        farConfirmed = builder.farConfirmed;
        farFresh = builder.farFresh;
        weakening = builder.weakening;
        weakeningObservedAtMs = builder.weakeningObservedAtMs;
        approachEvidence = builder.approachEvidence;
        approachStrengthening = builder.approachStrengthening;
        // Negative step counts are clamped to zero: departureSteps(-3) yields 0, while 2 stays 2,
        // so readers can rely on a non-negative value.
        departureSteps = Math.max(0, builder.departureSteps);
        bleLostConfirmed = builder.bleLostConfirmed;
        bleReacquired = builder.bleReacquired;
        audioBtConnected = builder.audioBtConnected;
        audioBtKnown = builder.audioBtKnown;
        audioBtObservedAtMs = builder.audioBtObservedAtMs;
        gattAuthenticated = builder.gattAuthenticated;
        physicalDepartureProof = builder.physicalDepartureProof;
    }

    /**
     * True only when both identifiers are non-empty after trimming, so a builder given null, "" or
     * "   " for either yields false; isEmpty cannot throw here because the constructor already
     * replaced nulls.
     */
    public boolean hasBinding() {
        return !vin.isEmpty() && !bindingId.isEmpty();
    }

    /**
     * Returns a new packet equal to this one except for credentialGeneration and leaves this one
     * untouched. Values pass through the constructor again, which changes nothing, since trimming
     * a trimmed string or clamping a non-negative count is a no-op. A field added to the class
     * must also be copied here, or the copy silently takes the Builder default.
     */
    public VnextEvidencePacket withCredentialGeneration(long generation) {
        return builder()
                .vin(vin)
                .bindingId(bindingId)
                .episodeId(episodeId)
                .credentialGeneration(generation)
                .sourceEpoch(sourceEpoch)
                .observedAtMs(observedAtMs)
                .filteredRssi(filteredRssi)
                .rssiObservedAtMs(rssiObservedAtMs)
                .unlockRssi(unlockRssi)
                .lockRssi(lockRssi)
                .near(near)
                .nearFresh(nearFresh)
                .farConfirmed(farConfirmed)
                .farFresh(farFresh)
                .weakening(weakening)
                .weakeningObservedAtMs(weakeningObservedAtMs)
                .approachEvidence(approachEvidence)
                .departureSteps(departureSteps)
                .approachStrengthening(approachStrengthening)
                .bleLostConfirmed(bleLostConfirmed)
                .bleReacquired(bleReacquired)
                .audioBtConnected(audioBtConnected)
                .audioBtKnown(audioBtKnown)
                .audioBtObservedAtMs(audioBtObservedAtMs)
                .gattAuthenticated(gattAuthenticated)
                .physicalDepartureProof(physicalDepartureProof)
                .build();
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable accumulator with no synchronization; each setter returns this so calls chain, and
     * any field never set keeps the default declared below.
     */
    public static final class Builder {
        private String vin;
        private String bindingId;
        private long episodeId;
        /**
         * Unless set, credentialGeneration and the three ...ObservedAtMs timestamps start at -1,
         * while episodeId, sourceEpoch and observedAtMs start at 0.
         */
        private long credentialGeneration = -1L;
        private long sourceEpoch;
        private long observedAtMs;
        /**
         * Unless set, filteredRssi is Integer.MIN_VALUE, the lowest int.
         */
        private int filteredRssi = Integer.MIN_VALUE;
        private long rssiObservedAtMs = -1L;
        /**
         * Threshold defaults are -70 for unlock and -80 for lock; the builder checks neither their
         * order nor their range.
         */
        private int unlockRssi = -70;
        private int lockRssi = -80;
        private boolean near;
        private boolean nearFresh;
        private boolean farConfirmed;
        private boolean farFresh;
        private boolean weakening;
        private long weakeningObservedAtMs = -1L;
        private boolean approachEvidence;
        private boolean approachStrengthening;
        private int departureSteps;
        private boolean bleLostConfirmed;
        private boolean bleReacquired;
        private boolean audioBtConnected;
        private boolean audioBtKnown;
        private long audioBtObservedAtMs = -1L;
        private boolean gattAuthenticated;
        private boolean physicalDepartureProof;

        public Builder vin(String vin) { this.vin = vin; return this; }
        public Builder bindingId(String bindingId) { this.bindingId = bindingId; return this; }
        public Builder episodeId(long episodeId) { this.episodeId = episodeId; return this; }
        public Builder credentialGeneration(long credentialGeneration) {
            this.credentialGeneration = credentialGeneration; return this; }
        public Builder sourceEpoch(long sourceEpoch) { this.sourceEpoch = sourceEpoch; return this; }
        public Builder observedAtMs(long observedAtMs) { this.observedAtMs = observedAtMs; return this; }
        public Builder filteredRssi(int filteredRssi) { this.filteredRssi = filteredRssi; return this; }
        public Builder rssiObservedAtMs(long rssiObservedAtMs) {
            this.rssiObservedAtMs = rssiObservedAtMs; return this; }
        public Builder unlockRssi(int unlockRssi) { this.unlockRssi = unlockRssi; return this; }
        public Builder lockRssi(int lockRssi) { this.lockRssi = lockRssi; return this; }
        public Builder near(boolean near) { this.near = near; return this; }
        public Builder nearFresh(boolean nearFresh) { this.nearFresh = nearFresh; return this; }
        public Builder farConfirmed(boolean farConfirmed) { this.farConfirmed = farConfirmed; return this; }
        public Builder farFresh(boolean farFresh) { this.farFresh = farFresh; return this; }
        public Builder weakening(boolean weakening) { this.weakening = weakening; return this; }
        public Builder weakeningObservedAtMs(long weakeningObservedAtMs) {
            this.weakeningObservedAtMs = weakeningObservedAtMs; return this; }
        public Builder approachEvidence(boolean approachEvidence) {
            this.approachEvidence = approachEvidence; return this; }
        public Builder approachStrengthening(boolean approachStrengthening) {
            this.approachStrengthening = approachStrengthening; return this; }
        /**
         * Stores the value as given, negatives included; clamping happens only in the constructor.
         */
        public Builder departureSteps(int departureSteps) {
            this.departureSteps = departureSteps; return this; }
        public Builder bleLostConfirmed(boolean bleLostConfirmed) { this.bleLostConfirmed = bleLostConfirmed; return this; }
        public Builder bleReacquired(boolean bleReacquired) { this.bleReacquired = bleReacquired; return this; }
        public Builder audioBtConnected(boolean audioBtConnected) { this.audioBtConnected = audioBtConnected; return this; }
        public Builder audioBtKnown(boolean audioBtKnown) { this.audioBtKnown = audioBtKnown; return this; }
        public Builder audioBtObservedAtMs(long audioBtObservedAtMs) {
            this.audioBtObservedAtMs = audioBtObservedAtMs; return this; }
        public Builder gattAuthenticated(boolean gattAuthenticated) { this.gattAuthenticated = gattAuthenticated; return this; }
        public Builder physicalDepartureProof(boolean physicalDepartureProof) {
            this.physicalDepartureProof = physicalDepartureProof; return this; }
        /**
         * May be called repeatedly; each call makes a separate packet from the builder's current
         * values.
         */
        public VnextEvidencePacket build() { return new VnextEvidencePacket(this); }
    }
}
