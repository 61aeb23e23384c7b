package com.cyvovik.bydautolock.storage;

/**
 * The watch credentials adopted after key issuance, as one value: the gain/token fields, the raw
 * gain/vehicle JSON and the BLE key. StorageManager.adoptWatchCredential stores it.
 */
public final class WatchCredentialSnapshot {
    public final String encryToken;
    public final String signToken;
    public final String controlPwd;
    public final String identifier;
    public final String userType;
    /** The effective VIN: the bluetooth one, else the token's. */
    public final String watchVin;
    public final String vehicleJson;
    public final String dkey;
    public final String blePassword;
    public final Long keyNo;
    public final Integer authProtocol;
    public final String bleMac;
    /** The VIN gain/bluetooth reported, null when it reported none. */
    public final String bluetoothVin;
    public final String qrUuid;

    public WatchCredentialSnapshot(String encryToken, String signToken, String controlPwd,
                                   String identifier, String userType, String watchVin,
                                   String vehicleJson, String dkey, String blePassword,
                                   Long keyNo, Integer authProtocol, String bleMac,
                                   String bluetoothVin, String qrUuid) {
        this.encryToken = encryToken;
        this.signToken = signToken;
        this.controlPwd = controlPwd;
        this.identifier = identifier;
        this.userType = userType;
        this.watchVin = watchVin;
        this.vehicleJson = vehicleJson;
        this.dkey = dkey;
        this.blePassword = blePassword;
        this.keyNo = keyNo;
        this.authProtocol = authProtocol;
        this.bleMac = bleMac;
        this.bluetoothVin = bluetoothVin;
        this.qrUuid = qrUuid;
    }
}
