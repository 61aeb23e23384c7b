package com.cyvovik.bydautolock.model;

import com.google.gson.annotations.SerializedName;

/**
 * Respuesta al iniciar un comando remoto.
 */
public class RemoteControlStartResponse {

    @SerializedName("requestSerial")
    private String requestSerial;

    /**
     * Null when the response omits "requestSerial", since Gson leaves the field unset.
     */
    public String getRequestSerial() { return requestSerial; }

}
