/*
 * Jackson model of a login response: error details, ticket, user and role data, password expiry,
 * account status and acceptance of terms. Each known JSON field maps to a field through
 * @JsonProperty on the field and its accessors. Any unknown field lands in additionalProperties.
 * Serialization writes the known fields in a fixed order, skips nulls, and then emits the extra
 * entries as ordinary top-level fields, so a response read in and written back keeps fields this
 * class does not declare.
 */
package com.obrolio.entities;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.HashMap;
import java.util.Map;

/**
 * NON_NULL drops every null field when writing, so an unset property is omitted rather than sent
 * as null. The root name "loginStatus" wraps the output only when the mapper has root wrapping
 * enabled.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "error",
        "localizedError",
        "code",
        "data",
        "ticket",
        "userId",
        "errorDescription",
        "username",
        "password",
        "role",
        "passwordDaysLeft",
        "minSecurity",
        "accStatus",
        "obrolioGtcAccepted",
        "obrolioGtc"
})
@JsonRootName(value = "loginStatus")
public class LoginStatus {

    // The same name sits on the field, the getter and the setter so Jackson treats them as one
    // property; a rename must be made on all three to keep a single JSON name.
    @JsonProperty("error")
    private String error;
    // Declared as Object, so Jackson keeps whatever JSON shape arrives: a string, number or
    // boolean as is, and an object or array as a Map or List.
    @JsonProperty("localizedError")
    private Object localizedError;
    // A numeric JSON value is also accepted for this String field, since Jackson reads scalars
    // into a String by default.
    @JsonProperty("code")
    private String code;
    @JsonProperty("data")
    private String data;
    @JsonProperty("ticket")
    private String ticket;
    // Wrapper types here and below let an absent field stay null instead of defaulting to 0 or
    // false.
    @JsonProperty("userId")
    private Integer userId;
    @JsonProperty("errorDescription")
    private String errorDescription;
    @JsonProperty("username")
    private String username;
    // Like every non-null field, a password set here is written out when this object is
    // serialized.
    @JsonProperty("password")
    private String password;
    @JsonProperty("role")
    private String role;
    // Null when the response omits it, so callers must check before unboxing to int.
    @JsonProperty("passwordDaysLeft")
    private Integer passwordDaysLeft;
    // The getters for this field and obrolioGtcAccepted can return null, and unboxing one in a
    // condition then throws NullPointerException.
    @JsonProperty("minSecurity")
    private Boolean minSecurity;
    @JsonProperty("accStatus")
    private String accStatus;
    @JsonProperty("obrolioGtcAccepted")
    private Boolean obrolioGtcAccepted;
    // Left as Object, like localizedError, so any JSON value shape is kept.
    @JsonProperty("obrolioGtc")
    private Object obrolioGtc;
    // Excluded as a normal property. It is filled only through setAdditionalProperty and written
    // back through getAdditionalProperties.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * No args constructor for use in serialization
     *
     */
    public LoginStatus() {
    }

    /**
     *
     * @param error
     * @param localizedError
     * @param data
     * @param code
     * @param ticket
     * @param userId
     * @param errorDescription
     * @param username
     * @param password
     * @param passwordDaysLeft
     * @param role
     * @param accStatus
     * @param minSecurity
     * @param obrolioGtcAccepted
     * @param obrolioGtc
     * @param additionalProperties
     */
    public LoginStatus(String error, Object localizedError, String code, String data, String ticket, Integer userId, String errorDescription, String username, String password, String role, Integer passwordDaysLeft, Boolean minSecurity, String accStatus, Boolean obrolioGtcAccepted, Object obrolioGtc, Map<String, Object> additionalProperties) {
        // Arguments follow the @JsonPropertyOrder sequence. Most are Strings, so swapping two of
        // them still compiles.
        this.error = error;
        this.localizedError = localizedError;
        this.code = code;
        this.data = data;
        this.ticket = ticket;
        this.userId = userId;
        this.errorDescription = errorDescription;
        this.username = username;
        this.password = password;
        this.role = role;
        this.passwordDaysLeft = passwordDaysLeft;
        this.minSecurity = minSecurity;
        this.accStatus = accStatus;
        this.obrolioGtcAccepted = obrolioGtcAccepted;
        this.obrolioGtc = obrolioGtc;
        // The caller's map is stored as given, not copied, so later changes on either side are
        // shared, and a null map makes setAdditionalProperty throw.
        this.additionalProperties = additionalProperties;
    }

    /**
     *
     * @return The error
     */
    @JsonProperty("error")
    public String getError() {
        return error;
    }

    /**
     *
     * @param error
     * The error
     */
    @JsonProperty("error")
    public void setError(String error) {
        this.error = error;
    }

    /**
     *
     * @return The localizedError
     */
    @JsonProperty("localizedError")
    public Object getLocalizedError() {
        return localizedError;
    }

    /**
     *
     * @param localizedError
     * The localizedError
     */
    @JsonProperty("localizedError")
    public void setLocalizedError(Object localizedError) {
        this.localizedError = localizedError;
    }

    /**
     *
     * @return The code
     */
    @JsonProperty("code")
    public String getCode() {
        return code;
    }

    /**
     *
     * @param code
     * The code
     */
    @JsonProperty("code")
    public void setCode(String code) {
        this.code = code;
    }

    /**
     *
     * @return The data
     */
    @JsonProperty("data")
    public String getData() {
        return data;
    }

    /**
     *
     * @param data
     * The data
     */
    @JsonProperty("data")
    public void setData(String data) {
        this.data = data;
    }

    /**
     *
     * @return The ticket
     */
    @JsonProperty("ticket")
    public String getTicket() {
        return ticket;
    }

    /**
     *
     * @param ticket
     * The ticket
     */
    @JsonProperty("ticket")
    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    /**
     *
     * @return The userId
     */
    @JsonProperty("userId")
    public Integer getUserId() {
        return userId;
    }

    /**
     *
     * @param userId
     * The userId
     */
    @JsonProperty("userId")
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     *
     * @return The errorDescription
     */
    @JsonProperty("errorDescription")
    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     *
     * @param errorDescription
     * The errorDescription
     */
    @JsonProperty("errorDescription")
    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    /**
     *
     * @return The username
     */
    @JsonProperty("username")
    public String getUsername() {
        return username;
    }

    /**
     *
     * @param username
     * The username
     */
    @JsonProperty("username")
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     *
     * @return The password
     */
    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    /**
     *
     * @param password
     * The password
     */
    @JsonProperty("password")
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     *
     * @return The role
     */
    @JsonProperty("role")
    public String getRole() {
        return role;
    }

    /**
     *
     * @param role
     * The role
     */
    @JsonProperty("role")
    public void setRole(String role) {
        this.role = role;
    }

    /**
     *
     * @return The passwordDaysLeft
     */
    @JsonProperty("passwordDaysLeft")
    public Integer getPasswordDaysLeft() {
        return passwordDaysLeft;
    }

    /**
     *
     * @param passwordDaysLeft
     * The passwordDaysLeft
     */
    @JsonProperty("passwordDaysLeft")
    public void setPasswordDaysLeft(Integer passwordDaysLeft) {
        this.passwordDaysLeft = passwordDaysLeft;
    }

    /**
     *
     * @return The minSecurity
     */
    @JsonProperty("minSecurity")
    public Boolean getMinSecurity() {
        return minSecurity;
    }

    /**
     *
     * @param minSecurity
     * The minSecurity
     */
    @JsonProperty("minSecurity")
    public void setMinSecurity(Boolean minSecurity) {
        this.minSecurity = minSecurity;
    }

    /**
     *
     * @return The accStatus
     */
    @JsonProperty("accStatus")
    public String getAccStatus() {
        return accStatus;
    }

    /**
     *
     * @param accStatus
     * The accStatus
     */
    @JsonProperty("accStatus")
    public void setAccStatus(String accStatus) {
        this.accStatus = accStatus;
    }

    /**
     *
     * @return The obrolioGtcAccepted
     */
    @JsonProperty("obrolioGtcAccepted")
    public Boolean getObrolioGtcAccepted() {
        // Returns the raw Boolean: null means the response did not say, which is not the same as
        // false.
        return obrolioGtcAccepted;
    }

    /**
     *
     * @param obrolioGtcAccepted
     * The obrolioGtcAccepted
     */
    @JsonProperty("obrolioGtcAccepted")
    public void setObrolioGtcAccepted(Boolean obrolioGtcAccepted) {
        this.obrolioGtcAccepted = obrolioGtcAccepted;
    }

    /**
     *
     * @return The obrolioGtc
     */
    @JsonProperty("obrolioGtc")
    public Object getObrolioGtc() {
        return obrolioGtc;
    }

    /**
     *
     * @param obrolioGtc
     * The obrolioGtc
     */
    @JsonProperty("obrolioGtc")
    public void setObrolioGtc(Object obrolioGtc) {
        this.obrolioGtc = obrolioGtc;
    }

    /**
     *
     * @return The additionalProperties
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so changes the caller makes alter what is serialized next.
        return this.additionalProperties;
    }

    /**
     *
     * @param name
     * @param value
     * The additionalProperties
     */
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated name replaces the earlier value, so only the last one is kept.
        this.additionalProperties.put(name, value);
    }
}
