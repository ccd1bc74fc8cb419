/*
 * Gson target for the nested "status" object, exposing only its statusCode string.
 */
package com.valronor.elseviercp.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Status {

    @SerializedName("statusCode")
    @Expose
    private String statusCode;

    public String getStatusCode() {
        return statusCode;
    }
}
