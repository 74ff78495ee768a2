/*
 * Maps a status column definition from XML and produces its settings map of notEditable and
 * preset. A missing notEditable element becomes false, while a missing preset stays null.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class StatusColumnType extends DefaultColumnType {

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    /**
     * Kept as a nullable Boolean, so an absent element leaves it null and getSettings writes that
     * null rather than a default.
     */
    @Element(name = "preset", required = false)
    private Boolean preset;

    public StatusColumnType() {
        super("status");
    }

    public Boolean getPreset() {
        return preset;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent applicationContent) {
        Map<String, Object> result = new HashMap<>();

        // Goes through isNotEditable, so null becomes false; the preset on the next line is not
        // defaulted.
        result.put("notEditable", this.isNotEditable());
        result.put("preset", this.getPreset());

        return result;
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public void setPreset(Boolean preset) {
        this.preset = preset;
    }
}
