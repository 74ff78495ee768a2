/*
 * Maps the SSO server's JSON answers onto one Jackson bean with a getter and setter per property.
 * Keys without a matching property are ignored instead of failing the read, so one class can take
 * the differently shaped answers of login, ticket check and password change. Keys a given answer
 * lacks leave their fields at the Java defaults.
 */
package com.obrolio.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.talrovik.ag.storage.api.entity.UserEvent;

/**
 * The user as the SSO server answers a login (the fields of "loginStatus"), a ticket check or a
 * password change; SsoClient fills it and keeps it, as JSON, in UserStore.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SsoUser {

    /**
     * Filled from the keys code, error and errorDescription; each stays null when the answer omits
     * it.
     */
    private String code;
    private String error;
    private String errorDescription;
    /**
     * Boxed, so a missing userId reads as null, not 0.
     */
    private Long userId;
    private String userName;
    private String ticket;
    private String role;
    /**
     * Primitive: an answer without passwordDaysLeft reads as 0, the same as zero days left, so the
     * two cannot be told apart here.
     */
    private int passwordDaysLeft;
    /**
     * Primitive booleans read as false when their key is absent; e.g. an answer lacking
     * obrolioGtcAccepted looks as if the terms were not accepted.
     */
    private boolean minSecurity;
    private boolean obrolioGtcAccepted;
    private String accStatus;
    /**
     * Read as a nested JSON object of type EulaContent; null when absent.
     */
    private EulaContent obrolioGtc;
    private String language;
    /**
     * Nested object bound to UserEvent; null when absent.
     */
    private UserEvent lastPasswordChange;
    private String password;
    private boolean followUp;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getPasswordDaysLeft() {
        return passwordDaysLeft;
    }

    public void setPasswordDaysLeft(int passwordDaysLeft) {
        this.passwordDaysLeft = passwordDaysLeft;
    }

    /**
     * Jackson names the property from the is-getter, so the JSON key is minSecurity, not
     * isMinSecurity.
     */
    public boolean isMinSecurity() {
        return minSecurity;
    }

    public void setMinSecurity(boolean minSecurity) {
        this.minSecurity = minSecurity;
    }

    public boolean isObrolioGtcAccepted() {
        return obrolioGtcAccepted;
    }

    public void setObrolioGtcAccepted(boolean obrolioGtcAccepted) {
        this.obrolioGtcAccepted = obrolioGtcAccepted;
    }

    public String getAccStatus() {
        return accStatus;
    }

    public void setAccStatus(String accStatus) {
        this.accStatus = accStatus;
    }

    public EulaContent getObrolioGtc() {
        return obrolioGtc;
    }

    public void setObrolioGtc(EulaContent obrolioGtc) {
        this.obrolioGtc = obrolioGtc;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public UserEvent getLastPasswordChange() {
        return lastPasswordChange;
    }

    public void setLastPasswordChange(UserEvent lastPasswordChange) {
        this.lastPasswordChange = lastPasswordChange;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isFollowUp() {
        return followUp;
    }

    public void setFollowUp(boolean followUp) {
        this.followUp = followUp;
    }
}
