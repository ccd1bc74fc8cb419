/*
 * Gson-mapped request body that names one path choice by id. The product code is preset, and no
 * setter changes either field.
 */
package com.valronor.elseviercp.pojo.csas;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PathRequest {

    public PathRequest(String pathChoiceId) {
        this.pathChoiceId = pathChoiceId;
    }

    @Expose
    @SerializedName("product")
    private String product = "CK_US_PHARMA";
    @Expose
    @SerializedName("path_choice_id")
    private String pathChoiceId;

}
