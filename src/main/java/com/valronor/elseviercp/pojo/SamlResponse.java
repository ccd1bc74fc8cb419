/*
 * Gson target for a SAML check response: a nested Status object and a validity flag.
 */
package com.valronor.elseviercp.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SamlResponse {

    @SerializedName("status")
    @Expose
    private Status status;

    /**
     * Boxed Boolean, so it is null when the JSON has no "isValid" key.
     */
    @SerializedName("isValid")
    @Expose
    private Boolean isValid;

    public Boolean getIsValid() {
        return isValid;
    }

    public Status getStatus() {
        return status;
    }
}
