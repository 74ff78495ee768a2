/*
 * Abstract base for table menu entries: a label, localized names, row context names and a type
 * string. Each is a plain field, and nulls are left out of the JSON.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public abstract class TableMenuItem {

    private String label;
    private Map<String, String> nameI18n;
    private List<String> rowContexts;
    private String type;

    public String getLabel() {
        return label;
    }

    public Map<String, String> getNameI18n() {
        return nameI18n;
    }

    public List<String> getRowContexts() {
        return rowContexts;
    }

    public String getType() {
        return type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNameI18n(Map<String, String> nameI18n) {
        this.nameI18n = nameI18n;
    }

    public void setRowContexts(List<String> rowContexts) {
        this.rowContexts = rowContexts;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Empty here and ignores its argument. It is not final, so subclasses can override it to act
     * on a context name.
     */
    public void accept(String contextName) {
    }

}
