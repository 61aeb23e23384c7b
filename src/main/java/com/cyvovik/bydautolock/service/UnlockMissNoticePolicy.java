package com.cyvovik.bydautolock.service;

/**
 * Decisao PURA do aviso "unlock_engaged".
 *
 * SEM android.*: testavel no host sem Robolectric. Esta classe NAO age: so
 * decide se uma recusa UNLOCK_ENGAGED deve armar o aviso e se ele deve ser
 * publicado.
 */
final class UnlockMissNoticePolicy {

    /**
     * Carencia apos uma recusa UNLOCK_ENGAGED.
     */
    static final long GRACE_MS = 60_000L;

    /**
     * Intervalo minimo ENTRE reconexoes BT distintas para que uma nova
     * reconexao possa armar o aviso.
     */
    static final long MIN_RECONNECT_GAP_MS = 5 * 60_000L;

    /**
     * Tempo minimo de observacao antes que o aviso possa armar.
     */
    static final long MIN_OBSERVATION_MS = 10 * 60_000L;

    /**
     * Com unlock anterior, o aviso so arma quando o ultimo unlock confirmado
     * tem idade maior que este limite.
     */
    static final long RECENT_UNLOCK_MS = 10 * 60_000L;

    private UnlockMissNoticePolicy() {
    }

    /**
     * Decide se uma recusa UNLOCK_ENGAGED deve ARMAR o aviso "missed unlock".
     *
     * - enabled: aviso habilitado.
     * - unlockedBefore: houve unlock confirmado anteriormente?
     * - sinceUnlockMs: idade do ultimo unlock confirmado; {@code < 0} = sem
     *   unlock persistido.
     * - observationMs: tempo de observacao do processo; {@code < MIN_OBSERVATION_MS}
     *   = intervalo curto demais.
     * - reconnectGapMs: intervalo entre reconexoes BT distintas; {@code >= 0} e
     *   menor que MIN_RECONNECT_GAP_MS = ruido. {@code < 0} = sem intervalo medido.
     */
    static boolean shouldArm(boolean enabled,
                             boolean unlockedBefore,
                             long sinceUnlockMs,
                             long observationMs,
                             long reconnectGapMs) {
        if (!enabled) {
            return false;
        }
        // The observation and gap gates come first and apply even when there was no earlier
        // unlock.
        if (observationMs < MIN_OBSERVATION_MS) {
            return false; // intervalo de observacao curto demais
        }
        // A negative gap means no measurement and passes. Example: a 240000 ms gap is below 300000
        // and blocks, while exactly 300000 passes.
        if (reconnectGapMs >= 0 && reconnectGapMs < MIN_RECONNECT_GAP_MS) {
            return false; // reconexoes proximas demais
        }
        // With no earlier unlock, sinceUnlockMs is never read.
        if (!unlockedBefore) {
            return true;
        }
        if (sinceUnlockMs < 0) {
            return false; // sem unlock persistido
        }
        // The comparison is strict: exactly 600000 ms does not arm, and 600001 does.
        return sinceUnlockMs > RECENT_UNLOCK_MS;
    }

    /**
     * Decide se o aviso e de fato PUBLICADO.
     *
     * - armed: a politica de recusa armou o aviso?
     * - alreadyNotified: ja foi publicado/agendado nesta janela?
     * - pendingCommand: ainda existe comando pedido e nao conciliado? Enquanto
     *   houver, nenhuma recusa e afirmada sobre ele.
     */
    static boolean shouldNotify(boolean armed, boolean alreadyNotified, boolean pendingCommand) {
        // All three must hold, so an armed notice waits until no command is pending.
        return armed && !alreadyNotified && !pendingCommand;
    }
}
