/*
 * Gson-mapped, read-only record of one key. Fields are set only by deserialization from the keys
 * named in their @SerializedName, and the getters hand them back unchanged.
 */
package com.cyvovik.bydautolock.model;

import com.google.gson.annotations.SerializedName;

/**
 * Llave digital BLE devuelta por gain/bluetooth. Los tipos envueltos dejan ver los campos ausentes.
 */
public class WatchBlueToothKeyStatInfo {

    // Llave digital en hexadecimal
    @SerializedName("dk")
    private String dk;

    @SerializedName("blueToothPassword")
    private String blueToothPassword;

    @SerializedName("empowerBluetoothKeyNo")
    private Long empowerBluetoothKeyNo;

    @SerializedName("authBluetoothProtocol")
    private Integer authBluetoothProtocol;

    @SerializedName("bluetoothMacAddress")
    private String bluetoothMacAddress;

    @SerializedName("vin")
    private String vin;

    /**
     * There are no setters, so after parsing the values can only be read. Any getter may return
     * null when its key was missing.
     */
    public String  getDk()                    { return dk; }
    public String  getBlueToothPassword()     { return blueToothPassword; }
    public Long    getEmpowerBluetoothKeyNo() { return empowerBluetoothKeyNo; }
    public Integer getAuthBluetoothProtocol() { return authBluetoothProtocol; }
    public String  getBluetoothMacAddress()   { return bluetoothMacAddress; }
    public String  getVin()                   { return vin; }
}
