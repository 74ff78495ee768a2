package com.obrolio.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * The account state the SSO server answers for a ticket ({@code GET user.json}): whether the
 * account is a trial and when the trial ends. GnLogin warns a few days before the end.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrialUser {

    private Boolean trialCustomer;
    private String accountStatus;
    private Date trialEnd;

    public Boolean getTrialCustomer() {
        return trialCustomer;
    }

    public void setTrialCustomer(Boolean trialCustomer) {
        this.trialCustomer = trialCustomer;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public Date getTrialEnd() {
        return trialEnd;
    }

    public void setTrialEnd(Date trialEnd) {
        this.trialEnd = trialEnd;
    }
}
