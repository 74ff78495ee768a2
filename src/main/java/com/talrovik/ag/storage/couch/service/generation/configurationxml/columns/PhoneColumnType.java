/*
 * Describes a phone-number column read from XML and turns its options into a settings map. The map
 * holds maxItems, notEditable, unique-inside references and three preset strings for info, name
 * and number. Values pass through unchanged except notEditable, where null counts as false.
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
 * Configuration POJO for column of type "phoneNumbers".
 *
 */
@Root(strict = false)
public class PhoneColumnType extends DefaultColumnType {

    /**
     * maxItems is passed through without checks; null stays null in the settings map.
     */
    @Element(name = "maxItems", required = false)
    protected Integer maxItems;
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;
    /**
     * The three preset strings are independent and optional; nothing requires a name or info to go
     * with a number.
     */
    @Element(name = "presetInfo", required = false)
    private String presetInfo;
    @Element(name = "presetName", required = false)
    private String presetName;
    @Element(name = "presetNumber", required = false)
    private String presetNumber;
    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    /**
     * Creates an instance of PhoneColumnType
     */
    public PhoneColumnType() {
        super("phoneNumbers");
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    public String getPresetInfo() {
        return this.presetInfo;
    }

    public String getPresetName() {
        return this.presetName;
    }

    public String getPresetNumber() {
        return this.presetNumber;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent context) {
        Map<String, Object> settings = new HashMap<>();

        settings.put("notEditable", this.isNotEditable());
        // Unique-inside references go through the inherited addUniqueInside with the raw list,
        // which may be null.
        addUniqueInside(settings, this.getUniqueInsideList());
        settings.put("maxItems", this.getMaxItems());
        settings.put("presetInfo", this.getPresetInfo());
        settings.put("presetName", this.getPresetName());
        // The number is published under the key "presetPhone", not "presetNumber", so a consumer
        // looking up the element name would find nothing.
        settings.put("presetPhone", this.getPresetNumber());

        return settings;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return this.uniqueInsideList;
    }

    public boolean isNotEditable() {
        // Only an explicit true marks the column as not editable.
        return Boolean.TRUE.equals(notEditable);
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * Takes a primitive, so after this call the field is never null.
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public void setPresetInfo(String presetInfo) {
        this.presetInfo = presetInfo;
    }

    public void setPresetName(String presetName) {
        this.presetName = presetName;
    }

    public void setPresetNumber(String presetNumber) {
        this.presetNumber = presetNumber;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInside) {
        this.uniqueInsideList = uniqueInside;
    }
}
