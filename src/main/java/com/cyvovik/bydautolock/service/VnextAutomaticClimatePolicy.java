package com.cyvovik.bydautolock.service;

/**
 * Decide se a pre-climatizacao automatica deve iniciar: exige todas as
 * condicoes positivas e nenhuma chave BLE proxima.
 */
final class VnextAutomaticClimatePolicy {

    private VnextAutomaticClimatePolicy() {
    }

    static boolean shouldStart(boolean enabled,
                               boolean parkedUnlocked,
                               boolean windowsClosed,
                               boolean bleNear) {
        // A nearby BLE key vetoes the start even when every other condition holds.
        return enabled && parkedUnlocked && windowsClosed && !bleNear;
    }
}
