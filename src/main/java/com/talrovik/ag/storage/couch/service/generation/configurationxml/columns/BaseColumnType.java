/*
 * Common base for the column types read from XML, holding the id, name and visibility attributes.
 * toColumn asks the subclass's getSettings for the type-specific map and builds a Column from it.
 * It then adds the visibility and the localized name, looked up by name in the ApplicationContent.
 * The type string is set by each subclass constructor and is not read from XML.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.Visibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Transient;

public abstract class BaseColumnType {

    @Attribute(name = "id", required = false)
    protected String id;

    @Attribute(name = "name", required = false)
    protected String name;

    @Attribute(name = "visibility", required = false)
    protected Visibility visibility;

    @Transient
    private String type;

    /**
     * Private, so subclasses cannot call it and must pass their type to the public constructor.
     */
    private BaseColumnType() {

    }

    /**
     * A null or empty list still puts the uniqueInside key, with a null value. Otherwise each
     * entry becomes a map with its table formatted by APPLICATION as category and its column as
     * item.
     */
    protected void addUniqueInside(Map<String, Object> map, List<UniqueInsideColumn> uniqueInsideList) {
        List<Map<String, Object>> uniqueInside = null;

        if (!CollectionUtils.isEmpty(uniqueInsideList)) {
            uniqueInside = new ArrayList<>(uniqueInsideList.size());

            for (UniqueInsideColumn column: uniqueInsideList) {
                Map<String, Object> uniqueColumn = new HashMap<>();

                uniqueColumn.put("category", RefTableType.APPLICATION.formatTableToReference(column.getTable()));
                uniqueColumn.put("item", column.getColumn());

                uniqueInside.add(uniqueColumn);
            }
        }

        map.put("uniqueInside", uniqueInside);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    protected Map<String, Object> getSettings(ApplicationContent content) {
        return new HashMap<>();
    }

    public String getType() {
        return type;
    }

    public Visibility getVisibility() {
        // Unset visibility reads as VISIBLE, so toColumn always has a value to convert.
        return ObjectUtils.defaultIfNull(visibility, Visibility.VISIBLE);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    public Column toColumn(ApplicationContent content) {
        // The id fills both of the first two positions, and getSettings dispatches to the subclass
        // override.
        Column column = new Column(this.getId(), this.getId(), type, getSettings(content));

        column.setVisibility(Column.Visibility.fromValue(this.getVisibility().value()));
        column.setNameI18n(content.getI18nResourceValues(getName()));

        return column;
    }

    public BaseColumnType(String type) {
        this.type = type;
    }
}
