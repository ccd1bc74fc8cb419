/*
 * Gson-mapped holder for a single token string read from a JSON reply's token key.
 */
package com.valronor.elseviercp.pojo.csas;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JwtReponse {

    @Expose
    @SerializedName("token")
    public String token;

}
