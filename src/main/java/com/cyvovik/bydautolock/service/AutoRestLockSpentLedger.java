/*
 * Remembers the latest rejection that spends the auto rest-lock, keeping its episode id, time and
 * fingerprint as one record, and answers whether that spent state still applies. noteReject stores
 * only reasons that RemoteCommandGuardPolicy.spendsAutoRestLock accepts. holds hands the real
 * decision to RemoteCommandGuardPolicy.autoRestLockSpentHolds. reset goes back to the empty state.
 */
package com.cyvovik.bydautolock.service;

/**
 * Writes and holds() are synchronized, so holds() always reads the fields of a single
 * write together.
 */
public final class AutoRestLockSpentLedger {
    /**
     * Long.MIN_VALUE marks that nothing is recorded, and holds returns false while it is set.
     */
    private volatile long episodeId = Long.MIN_VALUE;
    private volatile long atMs = 0L;
    private volatile String fingerprint = null;

    public synchronized boolean noteReject(int rejectReason, long episodeId, long atMs, String fingerprint) {
        if (!RemoteCommandGuardPolicy.spendsAutoRestLock(rejectReason)) return false;
        this.episodeId = episodeId;
        this.atMs = atMs;
        this.fingerprint = fingerprint;
        return true;
    }

    public synchronized boolean holds(long currentEpisodeId, long nowMs, long windowMs, String currentFingerprint) {
        long spentEpisodeId = this.episodeId;
        if (spentEpisodeId == Long.MIN_VALUE) return false;
        String recorded = this.fingerprint;
        // A null recorded fingerprint counts as a changed identity, as does any mismatch,
        // including a null current fingerprint.
        boolean identityChanged = (recorded == null || !recorded.equals(currentFingerprint));
        return RemoteCommandGuardPolicy.autoRestLockSpentHolds(
                spentEpisodeId, currentEpisodeId, atMs, nowMs, windowMs, identityChanged);
    }

    /**
     * Not synchronized, so it reads only this volatile field, not paired with atMs or fingerprint.
     */
    public long episodeId() {
        return episodeId;
    }

    public synchronized void reset() {
        episodeId = Long.MIN_VALUE;
        atMs = 0L;
        fingerprint = null;
    }
}
