package com.talrovik.ag.storage.api.entity.filter;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * Common part of the record access filters of a table: the action and predicate keys, their
 * translated name, and whether the main user's records are filtered too.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class RecordAccessFilter {

    private boolean mainUserRecordsFiltered;
    private String action;
    private String predicate;
    private Map<String, String> nameI18n;

    public String getAction() {
        return action;
    }

    public Map<String, String> getNameI18n() {
        return nameI18n;
    }

    public String getPredicate() {
        return predicate;
    }

    public boolean isMainUserRecordsFiltered() {
        return mainUserRecordsFiltered;
    }

    public void setAction(final String action) {
        this.action = action;
    }

    public void setMainUserRecordsFiltered(final boolean mainUserRecordsFiltered) {
        this.mainUserRecordsFiltered = mainUserRecordsFiltered;
    }

    public void setNameI18n(final Map<String, String> nameI18n) {
        this.nameI18n = nameI18n;
    }

    public void setPredicate(final String predicate) {
        this.predicate = predicate;
    }
}
