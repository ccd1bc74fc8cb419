/*
 * Request body that Gson builds for a Shibboleth sign-in. It carries either provider id and
 * attributes, or a remember-me token.
 */
package com.valronor.elseviercp.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShibbolethAuth implements Serializable{

    /**
     * Defaults are set at construction, so both constructors send this product value and
     * rememberMe true.
     */
    @SerializedName("product")
    @Expose
    private String product = "CK_US_PHARMA";
    @SerializedName("rememberMe")
    @Expose
    private boolean rememberMe = true;
    @SerializedName("attributes")
    @Expose
    private String attributes;
    @SerializedName("providerId")
    @Expose
    private String providerId;

    @SerializedName("remember_me_token")
    @Expose
    String rememberMeToken;


    /**
     * Sign-in from provider attributes. rememberMeToken stays null, and Gson leaves null fields
     * out by default.
     */
    public ShibbolethAuth(String providerId, String attributes) {
        this.providerId = providerId;
        this.attributes = attributes;
    }

    /**
     * Sign-in with a stored token. providerId and attributes stay null and are left out of the
     * JSON.
     */
    public ShibbolethAuth(String rememberMeToken) {
        this.rememberMeToken = rememberMeToken;
    }
}
