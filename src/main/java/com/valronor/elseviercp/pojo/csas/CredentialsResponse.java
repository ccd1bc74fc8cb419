/*
 * Holds the account, user, session and entitlement data that Gson fills from a JSON reply, with
 * each field bound to the key named in its @SerializedName. Gson sets the private fields directly
 * by reflection, so the getters and setters only serve other code that reads or adjusts the
 * result. List fields start in two states: paths and textZones begin as empty lists and stay
 * non-empty-safe when their keys are absent, while fences and featureIds begin null and stay null
 * unless the reply includes them.
 */
package com.valronor.elseviercp.pojo.csas;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CredentialsResponse {

    @Expose
    @SerializedName("account_id")
    private String accountId;
    @Expose
    @SerializedName("account_number")
    private String accountNumber;
    @Expose
    @SerializedName("account_name")
    private String accountName;
    @Expose
    @SerializedName("department_id")
    private String departmentId;
    @Expose
    @SerializedName("department_name")
    private String departmentName;
    @Expose
    @SerializedName("access")
    private String access;
    @Expose
    @SerializedName("user_id")
    private String userId;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("first_name")
    private String firstName;
    /**
     * Boxed Boolean rather than boolean, so an absent key leaves null instead of false.
     */
    @Expose
    @SerializedName("force_password_reset")
    private Boolean forcePasswordReset;
    @Expose
    @SerializedName("internal_id")
    private String internalId;
    @Expose
    @SerializedName("last_name")
    private String lastName;
    @Expose
    @SerializedName("status")
    private String status;
    /**
     * Path here resolves to a type in this package, not java.nio.file.Path, because no import
     * names it; the JSON key is path_choices.
     */
    @Expose
    @SerializedName("path_choices")
    private List<Path> paths = new ArrayList<>();
    @Expose
    @SerializedName("usage_path_info")
    private String usagePathInfo;
    @Expose
    @SerializedName("shibboleth_attributes")
    private String shibbolethAttribute;
    @Expose
    @SerializedName("shibboleth_credential")
    private String shibbolethCredential;
    @Expose
    @SerializedName("product")
    private String product;
    @Expose
    @SerializedName("ip")
    private String ip;
    @Expose
    @SerializedName("remember_me_token")
    private String rememberMeToken;
    /**
     * Starts null, unlike paths and textZones, so a reply without a fences key leaves this field
     * null.
     */
    @Expose
    @SerializedName("fences")
    private List<String> fences = null;
    @Expose
    @SerializedName("feature_ids")
    private List<String> featureIds = null;
    @Expose
    @SerializedName("text_zones")
    private List<TextZone> textZones = new ArrayList<>();
    @Expose
    @SerializedName("session_id")
    private String sessionId;

    public String getAccess() {
        return access;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    /**
     * Returns the field itself, not a copy, and may be null; callers must check before iterating.
     */
    public List<String> getFences() {
        return fences;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getInternalId() {
        return internalId;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Returns the same list object held in the field, so a caller's changes alter this response.
     * It is empty unless the reply or setPaths replaced it.
     */
    public List<Path> getPaths() {
        return paths;
    }

    public String getRememberMeToken() {
        return rememberMeToken;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getShibbolethAttribute() {
        return shibbolethAttribute;
    }

    public String getShibbolethCredential() {
        return shibbolethCredential;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the field's own list; it is empty unless text_zones was in the reply or setTextZones
     * replaced it.
     */
    public List<TextZone> getTextZones() {
        return textZones;
    }

    public String getUsagePathInfo() {
        return usagePathInfo;
    }

    public String getUserId() {
        return userId;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    /**
     * Stores the given reference; null is accepted and matches the field's starting state.
     */
    public void setFences(List<String> fences) {
        this.fences = fences;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Stores the reference as given; passing null removes the empty-list default that getPaths
     * otherwise returns.
     */
    public void setPaths(List<Path> paths) {
        this.paths = paths;
    }

    public void setRememberMeToken(String rememberMeToken) {
        this.rememberMeToken = rememberMeToken;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Stores the reference as given; passing null removes the empty-list default.
     */
    public void setTextZones(List<TextZone> textZones) {
        this.textZones = textZones;
    }

    public void setUsagePathInfo(String usagePathInfo) {
        this.usagePathInfo = usagePathInfo;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
