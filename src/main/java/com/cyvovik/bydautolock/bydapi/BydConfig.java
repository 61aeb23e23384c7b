package com.cyvovik.bydautolock.bydapi;

/**
 * Where the vehicle cloud is. The base URL comes from the system property bydautolock.api.url,
 * with a localhost default.
 */
public final class BydConfig {
    static final String PROP_URL = "bydautolock.api.url";
    static final String DEFAULT_URL = "http://127.0.0.1:8770";

    final String region;
    final String baseUrl;

    private BydConfig(String region, String baseUrl) {
        this.region = region;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public static BydConfig fromRegion(String region) {
        return new BydConfig(region, System.getProperty(PROP_URL, DEFAULT_URL));
    }
}
