package com.talrovik.inviu.ag.plugin.service;

/**
 * Holds the last status value seen while a record's fields are decoded one by one; it starts at
 * 0 (no status).
 */
public class StatusTracker {

    private Integer status = 0;

    public Integer get() {
        return status;
    }

    public void set(final Integer status) {
        this.status = status;
    }
}
