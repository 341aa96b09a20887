package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

/**
 * An encoded (gzip, base64) AR20 request handed to the device service.
 */
public class SubmitRequestModel extends PushToken {
    @SerializedName("requestData")
    private String requestData = null;

    @SerializedName("machineId")
    private String machineId = null;

    public String getRequestData() {
        return requestData;
    }

    public void setRequestData(String requestData) {
        this.requestData = requestData;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }
}
