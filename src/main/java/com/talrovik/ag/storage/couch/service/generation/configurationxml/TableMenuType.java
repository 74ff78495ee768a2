/*
 * Abstract base for a table menu item definition, bound from XML attributes and elements and
 * tagged for polymorphic JSON. toTableMenuItem is a template method. The subclass supplies the
 * concrete item through createTableMenuItem and its subtype name through getSubType. The base
 * fills in the type, the label, the localized name looked up from the label, and the row contexts.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.TableMenuItem;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * Abstract base type for all table menu item definition in xml
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = TableMenuType.PARAM_SUBTYPE)
@JsonSubTypes({
        // EXISTING_PROPERTY means the "type" value written by getSubType's JsonProperty is used as
        // is, and on reading, its value is matched against these names to choose the subclass.
        @JsonSubTypes.Type(value = ImportTableMenuType.class, name = "importMenu"),
        @JsonSubTypes.Type(value = ExportTableMenuType.class, name = "exportMenu"),
        @JsonSubTypes.Type(value = FunctionTableMenuType.class, name = "functionMenu")})
public abstract class TableMenuType {

    /** type of menu */
    public static final String PARAM_SUBTYPE = "type";

    @Attribute(name = "label", required = true)
    private String label;

    @ElementList(entry = "rowContext", name = "rowContexts", required = false)
    private List<String> rowContexts = new ArrayList<>();

    public String getLabel() {
        return label;
    }

    public List<String> getRowContexts() {
        return rowContexts;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setRowContexts(List<String> rowContexts) {
        this.rowContexts = rowContexts;
    }

    /** Create object for later computing from XML */
    public TableMenuItem toTableMenuItem(ApplicationContent applicationContent) {

        // The subclass creates the item first, and the base then overwrites its type, label, name
        // and row contexts.
        TableMenuItem tableMenuItem = createTableMenuItem();
        tableMenuItem.setType(getSubType());
        tableMenuItem.setLabel(label);
        tableMenuItem.setNameI18n(applicationContent.getI18nResourceValues(label));
        tableMenuItem.setRowContexts(nullableRowContexts());

        return tableMenuItem;
    }

    // An empty list becomes null, so a menu with no rowContexts element gives the item null rather
    // than an empty list.
    private List<String> nullableRowContexts() {

        if (getRowContexts().isEmpty()) {
            return null;
        }

        return getRowContexts();
    }

    protected abstract TableMenuItem createTableMenuItem();

    @JsonProperty(PARAM_SUBTYPE)
    public abstract String getSubType();

}
