/*
 * Bean naming the second table that a record data filter joins against. It holds the table, the
 * column matched, the column joined on, the join method as a string, and translated names keyed by
 * language. NON_NULL keeps unset fields out of the serialized JSON.
 */
package com.talrovik.ag.storage.api.entity.filter;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * The other table of a data access filter and how it is joined.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FilterDataSourceTable {

    private String table;
    private String matchColumn;
    private String joinColumn;
    /**
     * A free string; no allowed values are checked here.
     */
    private String joinMethod;
    private Map<String, String> nameI18n;

    public String getJoinColumn() {
        return joinColumn;
    }

    public String getJoinMethod() {
        return joinMethod;
    }

    public String getMatchColumn() {
        return matchColumn;
    }

    public Map<String, String> getNameI18n() {
        return nameI18n;
    }

    public String getTable() {
        return table;
    }

    public void setJoinColumn(final String joinColumn) {
        this.joinColumn = joinColumn;
    }

    public void setJoinMethod(final String joinMethod) {
        this.joinMethod = joinMethod;
    }

    public void setMatchColumn(final String matchColumn) {
        this.matchColumn = matchColumn;
    }

    public void setNameI18n(final Map<String, String> nameI18n) {
        this.nameI18n = nameI18n;
    }

    public void setTable(final String table) {
        this.table = table;
    }
}
