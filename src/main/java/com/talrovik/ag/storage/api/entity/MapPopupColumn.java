package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * Column set to be displayed in map marker pop-up
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class MapPopupColumn {
    private String field;
    /**
     * Maps a locale key to the column's display name. Like field, it is left out of the JSON while
     * null, because of the class-level NON_NULL rule.
     */
    private Map<String, String> nameI18n;

    /**
     * @return column field
     */
    public String getField() {
        return field;
    }

    /**
     * @return localization of field names
     */
    public Map<String, String> getNameI18n() {
        return nameI18n;
    }

    /**
     * Sets column field
     * 
     * @param field
     *            the column field
     */
    public void setField(String field) {
        this.field = field;
    }

    /**
     * Sets localization of field names
     * 
     * @param nameI18n
     *            the localization
     */
    public void setNameI18n(Map<String, String> nameI18n) {
        this.nameI18n = nameI18n;
    }
}
