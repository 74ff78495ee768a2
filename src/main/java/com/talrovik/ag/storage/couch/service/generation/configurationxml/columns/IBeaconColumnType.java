/*
 * Models an iBeacon column whose settings map holds the notEditable flag as a boolean, plus
 * whatever the inherited addUniqueInside adds from the unique-inside references.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * iBeacon column type.
 */
@Root(strict = false)
public class IBeaconColumnType extends DefaultColumnType {

    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    @ElementList(required = false, name = "uniqueInsideList", entry = "reference")
    protected List<UniqueInsideColumn> uniqueInsideList;

    public IBeaconColumnType() {
        super("iBeacon");
    }

    /**
     * Each call builds a new map. notEditable is false when the element is absent, and the
     * possibly null reference list is passed to addUniqueInside unchanged.
     */
    @Override
    protected Map<String, Object> getSettings(final ApplicationContent applicationContent) {
        final Map<String, Object> settings = new HashMap<>();
        settings.put("notEditable", isNotEditable());
        addUniqueInside(settings, getUniqueInsideList());
        return settings;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return this.uniqueInsideList;
    }

    /**
     * Boolean.TRUE.equals turns a missing element into false rather than a null.
     */
    public boolean isNotEditable() {
        return Boolean.TRUE.equals(this.notEditable);
    }

    public void setNotEditable(final boolean notEditable) {
        this.notEditable = notEditable;
    }

    public void setUniqueInsideList(final List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }
}
