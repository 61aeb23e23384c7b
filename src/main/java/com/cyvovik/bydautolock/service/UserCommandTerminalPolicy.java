package com.cyvovik.bydautolock.service;

/**
 * Terminalidade da intencao USER/WIDGET quando o comando e recusado.
 *
 * Funcao pura, host-testavel, sem android/Robolectric.
 */
public final class UserCommandTerminalPolicy {

    private UserCommandTerminalPolicy() {
    }

    /**
     * Decide se uma recusa de uma intencao manual DEVE terminar o comando
     * imediatamente.
     */
    public static boolean terminateUserCommandOnRejection(boolean rejected) {
        // This is identity: every rejection ends the command and anything else never does.
        return rejected;
    }
}
