package com.cyvovik.bydautolock.service;

public final class NotificationAcActionPolicy {

    /** The action a notification AC tap must perform for a known tri-state. */
    public enum Action { SEND_OFF, SEND_ON, FETCH_THEN_TOGGLE }

    private NotificationAcActionPolicy() {
    }

    /** Tap action from the tri-state: known-on -> SEND_OFF, known-off -> SEND_ON, unknown / error -> fetch-then-toggle fallback. */
    public static Action resolve(Boolean acOn) {
        // Boolean.equals tolerates null, so an unknown state falls through to the fetch fallback.
        if (Boolean.TRUE.equals(acOn)) return Action.SEND_OFF;
        if (Boolean.FALSE.equals(acOn)) return Action.SEND_ON;
        return Action.FETCH_THEN_TOGGLE;
    }

    /** Notification-colour tint. */
    public enum Tint { ON, OFF }

    /** Status-bar colour tint derived from the same tri-state. */
    public static Tint tint(Boolean acOn) {
        // An unknown state tints as OFF, while resolve fetches before toggling.
        return Boolean.TRUE.equals(acOn) ? Tint.ON : Tint.OFF;
    }

    /** Status-bar AC label; always the plain "AC" whatever the state. */
    public static String label(Boolean acOn) {
        return "AC";
    }

    /** Highlighted only when the AC is known to be on. */
    public static boolean isHighlighted(Boolean acOn) {
        // Same rule as tint, so highlight and ON tint always agree.
        return Boolean.TRUE.equals(acOn);
    }
}
