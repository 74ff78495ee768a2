package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Audit options of a table: the columns left out of the audit.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableAudit {

    private List<String> excludes;

    public List<String> getExcludes() {
        return excludes;
    }

    public void setExcludes(final List<String> excludes) {
        this.excludes = excludes;
    }
}
