package com.cyvovik.bydautolock.bydapi;

import com.cyvovik.bydautolock.storage.StorageManager;

/**
 * The one vehicle-cloud client of the process, with the account credentials and control PIN it
 * was set up with. getInstance() is null until sign-in sets it up, or restore() rebuilds it from
 * what sign-in stored.
 */
public final class BydServiceHolder {

    private static BydVehicleService instance;
    private static String username;
    private static String password;
    private static String controlPin;

    private BydServiceHolder() {}

    /** A new client for this configuration; the old one and its session are dropped. */
    public static synchronized void init(BydConfig config) {
        instance = new BydVehicleService(config);
    }

    public static synchronized void setCredentials(String user, String pass) {
        username = user;
        password = pass;
    }

    public static synchronized void setControlPin(String pin) {
        controlPin = pin;
    }

    public static synchronized BydVehicleService getInstance() {
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
        username = null;
        password = null;
        controlPin = null;
    }

    /** After a process restart: the client, credentials and session sign-in stored. */
    public static synchronized void restore(StorageManager storage) {
        if (instance != null || !storage.hasCredentials()) return;
        init(BydConfig.fromRegion(storage.getRegion()));
        setCredentials(storage.getUsername(), storage.getPassword());
        setControlPin(storage.getPin());
        instance.restoreSession(storage.getSignToken(), storage.getEncryToken());
    }
}
