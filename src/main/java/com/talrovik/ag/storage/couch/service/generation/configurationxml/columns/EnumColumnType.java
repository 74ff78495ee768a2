/*
 * Models an enum column read by Simple XML from optional elements and turns it into a settings map
 * when getSettings is called. The configured values become a map from each value key to the i18n
 * resource values that ApplicationContent returns for that entry's resource id. The flags are
 * reduced to plain booleans, and the unique-inside references go through the inherited
 * addUniqueInside.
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
 * Enum column type.
 */
@Root(strict = false)
public class EnumColumnType extends DefaultColumnType {

    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    @ElementList(required = false, name = "uniqueInsideList", entry = "reference")
    protected List<UniqueInsideColumn> uniqueInsideList;

    @ElementList(required = false, name = "valuesList", entry = "value")
    protected List<EnumKeyValue> valuesList;

    /**
     * Starts as TRUE, so a column whose XML has no singleSelect element still reports single
     * selection; notEditable starts null and reads as false.
     */
    @Element(required = false, name = "singleSelect")
    protected Boolean singleSelect = Boolean.TRUE;

    public EnumColumnType() {
        super("enum");
    }

    /**
     * Builds one entry per configured value, keyed by its key. A later entry with the same key
     * overwrites an earlier one. A missing list yields an empty map rather than null, so the
     * "valuesList" setting is always a map.
     */
    private Map<String, Map<String, String>> valuesToMap(final ApplicationContent applicationContent) {
        final Map<String, Map<String, String>> i18nSettings = new HashMap<>();
        if (this.valuesList == null) {
            return i18nSettings;
        }
        for (final EnumKeyValue enumKeyValue : this.valuesList) {
            i18nSettings.put(
                    enumKeyValue.getKey(),
                    applicationContent.getI18nResourceValues(enumKeyValue.getResourceId()));
        }
        return i18nSettings;
    }

    @Override
    protected Map<String, Object> getSettings(final ApplicationContent applicationContent) {
        final Map<String, Object> settings = new HashMap<>();

        // The lookup into ApplicationContent happens here, at settings time, not when the XML is
        // read.
        settings.put("valuesList", valuesToMap(applicationContent));
        settings.put("notEditable", isNotEditable());
        addUniqueInside(settings, getUniqueInsideList());
        settings.put("singleSelect", isSingleSelect());

        return settings;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return this.uniqueInsideList;
    }

    public List<EnumKeyValue> getValuesList() {
        return this.valuesList;
    }

    /**
     * Boolean.TRUE.equals maps both null and FALSE to false.
     */
    public boolean isNotEditable() {
        return Boolean.TRUE.equals(this.notEditable);
    }

    public boolean isSingleSelect() {
        return Boolean.TRUE.equals(this.singleSelect);
    }

    /**
     * Takes a primitive, so once set the field can no longer go back to null through this setter.
     */
    public void setNotEditable(final boolean notEditable) {
        this.notEditable = notEditable;
    }

    public void setSingleSelect(final boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public void setUniqueInsideList(final List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

    public void setValuesList(final List<EnumKeyValue> valuesList) {
        this.valuesList = valuesList;
    }
}
