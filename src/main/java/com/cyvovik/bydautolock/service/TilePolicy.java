package com.cyvovik.bydautolock.service;

/**
 * Decisao PURA da atuacao global da automacao pelo tile de Quick Settings
 * (a "master switch").
 *
 * SEM android.* - testavel no host sem robolectric. O side-effect real
 * (start/stop do service) fica nos callbacks Starter/Stopper; esta politica
 * so deriva o Outcome.
 */
public final class TilePolicy {

    /** Tente iniciar o service (foreground). Retorna true SE o start foi bem-sucedido. */
    public interface Starter {
        /**
         * Returning false makes decide() roll the tile back to OFF, so return true only once the
         * foreground service really started.
         */
        boolean start();
    }

    /** Derrube o service. */
    public interface Stopper {
        void stop();
    }

    /**
     * Estado final a aplicar para tile e store. {@code rolledBack} indica que o
     * ON foi REVERTIDO (start falhou): a automacao NAO ficou ativa.
     */
    public static final class Outcome {
        public final boolean serviceEnabled;
        public final boolean autoUnlockOnApproach;
        public final boolean autoLockOnDeparture;
        public final boolean tileActive;
        public final boolean rolledBack;

        /**
         * Package-private, so only decide() builds outcomes and every Outcome keeps its fields
         * consistent.
         */
        Outcome(boolean serviceEnabled, boolean autoUnlockOnApproach, boolean autoLockOnDeparture,
                boolean tileActive, boolean rolledBack) {
            this.serviceEnabled = serviceEnabled;
            this.autoUnlockOnApproach = autoUnlockOnApproach;
            this.autoLockOnDeparture = autoLockOnDeparture;
            this.tileActive = tileActive;
            this.rolledBack = rolledBack;
        }

        @Override
        public String toString() {
            return "Outcome{svc=" + serviceEnabled + ", unlock=" + autoUnlockOnApproach
                    + ", lock=" + autoLockOnDeparture + ", tile=" + tileActive
                    + ", rolledBack=" + rolledBack + "}";
        }
    }

    private TilePolicy() {
    }

    /**
     * Mapeia o estado efetivo (disabled) no alvo ligado/desligado. Intencionalmente
     * TRIVIAL: o tile inverte a FLAG DISABLED diretamente.
     */
    public static boolean targetEnabled(boolean disabled) {
        return !disabled;
    }

    /**
     * Decide o Outcome sem efeito colateral. {@code serviceStarted} so importa no
     * ramo ON: falha de ativacao reverte para DESLIGADO (nunca deixa a
     * automacao ativa sem service). Sem nenhuma opcao marcada, ambas ficam ligadas.
     */
    public static Outcome decide(boolean disabled, boolean unlockOnApproach,
                                 boolean lockOnDeparture, boolean serviceStarted) {
        boolean enabled = targetEnabled(disabled);
        // Only the ON branch reads serviceStarted; on OFF the false passed by execute() is
        // ignored.
        if (enabled && !serviceStarted) {
            // start rejeitado -> rollback para DESLIGADO.
            return new Outcome(false, false, false, false, true);
        }
        boolean anyChecked = unlockOnApproach || lockOnDeparture;
        // When both options are unchecked, both turn on. Example: unlock=true, lock=false gives
        // unlock on and lock off. When disabled, both are always off, whatever is checked.
        boolean unlock = enabled && (!anyChecked || unlockOnApproach);
        boolean lock = enabled && (!anyChecked || lockOnDeparture);
        return new Outcome(enabled, unlock, lock, enabled, false);
    }

    /**
     * Executa a politica: liga/desliga pelo target e deriva o Outcome via decide().
     */
    public static Outcome execute(boolean disabled, boolean unlockOnApproach,
                                  boolean lockOnDeparture,
                                  Starter starter, Stopper stopper) {
        boolean enabled = targetEnabled(disabled);
        boolean serviceStarted;
        // Exactly one callback runs: ON never calls the stopper and OFF never calls the starter.
        if (enabled) {
            serviceStarted = starter.start();
        } else {
            stopper.stop();
            serviceStarted = false;
        }
        return decide(disabled, unlockOnApproach, lockOnDeparture, serviceStarted);
    }
}
