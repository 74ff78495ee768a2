package com.talrovik.ag.storage.api.entity;

/**
 * A server plugin; its company decides which users may manage it.
 */
public class Plugin {

    private String company;

    public String getCompany() {
        return company;
    }

    public void setCompany(final String company) {
        this.company = company;
    }
}
