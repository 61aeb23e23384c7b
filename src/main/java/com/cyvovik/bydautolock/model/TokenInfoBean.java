/*
 * Gson-mapped holder for the credential fields of one token response. Each private field is filled
 * from the JSON key named in its @SerializedName, and plain getters and setters expose it with no
 * checks or conversion.
 */
package com.cyvovik.bydautolock.model;

import com.google.gson.annotations.SerializedName;

/**
 * Credenciales del reloj devueltas por gain/token.
 */
public class TokenInfoBean {

    /**
     * Every field is a String, so a key missing from the JSON leaves its field null rather than
     * empty.
     */
    @SerializedName("encryToken")
    private String encryToken;

    @SerializedName("signToken")
    private String signToken;

    // Contrasena de control del vehiculo
    @SerializedName("controlPwd")
    private String controlPwd;

    @SerializedName("identifier")
    private String identifier;

    // "0" = propietario; otro valor = subcuenta
    @SerializedName("userType")
    private String userType;

    @SerializedName("vin")
    private String vin;

    /**
     * Getters return whatever Gson set, null included. Setters overwrite the value without
     * validating it.
     */
    public String getEncryToken() { return encryToken; }
    public void setEncryToken(String encryToken) { this.encryToken = encryToken; }

    public String getSignToken() { return signToken; }
    public void setSignToken(String signToken) { this.signToken = signToken; }

    public String getControlPwd() { return controlPwd; }
    public void setControlPwd(String controlPwd) { this.controlPwd = controlPwd; }

    public String getIdentifier() { return identifier; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }

    public String getUserType() { return userType; }
    public void setUserType(String userType) { this.userType = userType; }

    public String getVin() { return vin; }
    public void setVin(String vin) { this.vin = vin; }
}
