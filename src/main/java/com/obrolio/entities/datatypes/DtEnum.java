/*
 * Represents an enumerated value as its selected key plus a map of strings keyed by locale code,
 * tagged ENUM. The key is what both the display and comparison strings return. The localized
 * lookup goes through the application's current locale code. Copies are made through JSON.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.HashMap;

public class DtEnum extends GnValue {

    public static final String ENUM_LOCALIZED_VALUE = "localizedValue";
    public static final String ENUM_KEY = "key";
    public static final String ENUM_LIST = "valuesList";

    private String currentKey;
    /**
     * Keyed by locale code, not by enum key. It is null until set, and getCurrentLocalizedValue
     * checks for that.
     */
    private HashMap<String, String> enumList;

    public DtEnum() {

    }

    @Override
    public String dtToJsonString() throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
    }

    public String getCurrentKey() {
        return currentKey;
    }

    public String getCurrentLocalizedValue() {
        if (enumList != null) {
            String key = ObrolioLauncherApplication.getLocaleCode();
            // Looks up the current application locale code, independent of currentKey. The result
            // is null when that locale has no entry or the map is unset.
            return enumList.get(key);
        }
        return null;
    }

    @Override
    public DataType getDataType() {
        return DataType.ENUM;
    }

    public HashMap<String, String> getEnumList() {
        return enumList;
    }

    public void setCurrentKey(String key) {
        currentKey = key;
    }

    public void setEnumList(HashMap<String, String> enumList) {
        this.enumList = enumList;
    }

    @Override
    public String toString() {
        // Returns the raw key, which may be null if none was set.
        return currentKey;
    }

    @Override
    public String uniqueToString() {
        return currentKey;
    }


    public DtEnum(String key) {
        currentKey = key;
    }

    @Override
    public GnValue clone() {
        try {
            // Copy by JSON round trip. Throws IllegalStateException if serialization fails.
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtEnum", e);
        }
    }

    @Override
    public DtEnum dtFromJsonString(String jsonString) throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtEnum.class);
    }

}
