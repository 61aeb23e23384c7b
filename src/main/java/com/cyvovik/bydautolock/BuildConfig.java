package com.cyvovik.bydautolock;

/** Kept by hand, like R.java; the build does not generate it. */
public final class BuildConfig {
    private BuildConfig() {}
    public static final int VERSION_CODE = 286;
    public static final String VERSION_NAME = "3.7";
}
