package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of PUT /PushToken on the AR20 device service.
 */
public class PushToken {
    @SerializedName("token")
    private String token = null;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
