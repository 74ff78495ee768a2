/*
 * Describes a weekday column read from the configuration XML, with optional notEditable, preset
 * and singleSelect elements, and ignores unknown elements. getSettings copies these into a fresh
 * map. The two flags become false when absent, and preset is passed through as is.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Column type weekday.
 */
@Root(strict = false)
public class WeekdayColumnType extends DefaultColumnType {

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "preset", required = false)
    private String preset;

    @Element(name = "singleSelect", required = false)
    protected Boolean singleSelect;

    public WeekdayColumnType() {
        super("weekday");
    }

    public String getPreset() {
        return preset;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent applicationContent) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("notEditable", isNotEditable());
        // The preset is not defaulted, so a missing element stores the key with a null value.
        settings.put("preset", getPreset());
        settings.put("singleSelect", isSingleSelect());
        return settings;
    }

    /**
     * A null field, meaning the element was absent, reads as false; the same holds for
     * isSingleSelect.
     */
    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public boolean isSingleSelect() {
        return Boolean.TRUE.equals(singleSelect);
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

}
