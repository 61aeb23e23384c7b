package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.model.VehicleStatus;

/**
 * Politica de selecao do functionValue do botao do porta-malas.
 */
final class TrunkCommandPolicy {

    private TrunkCommandPolicy() {
    }

    /**
     * functionValue a enviar ao acionar a tampa. O mesmo valor e usado
     * independente do estado atual da tampa.
     */
    static int functionFor(VehicleStatus.DoorOpenState state) {
        // The state is never read, so every state, including null, gets the same value.
        return 9015;
    }
}
