package com.cyvovik.bydautolock.model;

import com.google.gson.annotations.SerializedName;

/**
 * Resultado de la ejecucion de un comando.
 */
public class RemoteControlResult {

    // Codigo de resultado del comando
    @SerializedName("res")
    private int res;

    // Mensaje devuelto junto al resultado
    @SerializedName("message")
    private String message;

    /**
     * Both getters return whatever Gson deserialized; absent fields stay 0 and null.
     */
    public int     getRes()     { return res; }
    public String  getMessage() { return message; }

}
