package com.cyvovik.bydautolock.service;

/**
 * Prova pura exigida para fechar um carro com partida ocupada: o status
 * agregado e a leitura de passos precisam estar presentes e frescos, alem das
 * demais condicoes.
 */
final class VnextOccupiedDeparturePolicy {

    private static final long STATUS_FRESH_MS = 60_000L;
    private static final long STEPS_FRESH_MS = 20_000L;

    private VnextOccupiedDeparturePolicy() {
    }

    static boolean isStrong(
            boolean aggregatePresent,
            long statusObservedAt,
            long nowMs,
            boolean statusDoorsClosed,
            boolean statusLocked,
            double speed,
            boolean stepRateStarted,
            long stepsObservedAt,
            boolean userMotionPresent,
            boolean moveMapComplete,
            double moveStatus,
            double readyRest) {
        // Every check must hold. Example: a status 60000 ms old passes and 60001 fails; steps
        // allow 20000 ms. A timestamp of 0 or in the future fails. moveStatus equal to readyRest
        // passes.
        return aggregatePresent
                && statusObservedAt > 0
                && nowMs >= statusObservedAt
                && nowMs - statusObservedAt <= STATUS_FRESH_MS
                && statusDoorsClosed
                && statusLocked
                && speed <= 0.0d
                && !stepRateStarted
                && stepsObservedAt > 0
                && nowMs >= stepsObservedAt
                && nowMs - stepsObservedAt <= STEPS_FRESH_MS
                && userMotionPresent
                && moveMapComplete
                && moveStatus <= readyRest;
    }
}
