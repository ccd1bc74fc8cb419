/*
 * Gson-mapped login request body that carries a username and password, with the product field
 * preset to a fixed code unless a caller overwrites it.
 */
package com.valronor.elseviercp.pojo.csas;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CredentialsRequest {

    @Expose
    @SerializedName("product")
    public String product = "CK_US_PHARMA";

    @Expose
    @SerializedName("username")
    public String username;
    @Expose
    @SerializedName("password")
    public String password;

}
