package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds user settings for tables ({@link UserTableSettings}).
 */
public class UserAppSettings extends DbDocument implements Serializable {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Holds table settings holders by key.
     */
    private Map<String, UserTableSettings> tableSettings = new HashMap<String, UserTableSettings>();

    // === Getters and setters ===

    /**
     * @return the tableSettings
     */
    public Map<String, UserTableSettings> getTableSettings() {
        return tableSettings;
    }

    /**
     * Return a flag indicating if it empty
     */
    @JsonIgnore
    public boolean isEmpty() {
        // Empty when the map is null or empty, or when every table setting reports itself empty. A
        // single non-empty entry is enough to return false.
        if (tableSettings == null || tableSettings.isEmpty()) {
            return true;
        } else {
            for (UserTableSettings ts : tableSettings.values()) {
                if (!ts.isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * @param tableSettings
     *            the tableSettings to set
     */
    public void setTableSettings(Map<String, UserTableSettings> tableSettings) {
        this.tableSettings = tableSettings;
    }

}
