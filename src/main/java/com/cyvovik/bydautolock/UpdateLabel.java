package com.cyvovik.bydautolock;

/** Version label in the same form as the home's own: "1.2.3-beta" with code 150 gives "1.2.3(150)". */
public final class UpdateLabel {
    private UpdateLabel() {}

    public static String versionLabel(String name, int code) {
        if (name == null || name.isEmpty()) return String.valueOf(code);
        return name.split("-")[0] + "(" + code + ")";
    }
}
