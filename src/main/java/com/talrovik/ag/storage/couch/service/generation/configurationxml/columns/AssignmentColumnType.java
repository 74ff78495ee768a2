/*
 * Maps an assignment column's XML element onto the settings map stored with the generated column.
 * Simple XML fills the optional fields, and any of them may stay null. The getters turn null into
 * fixed defaults, and getSettings reads through those getters so the defaults reach the map. The
 * flag setters take primitive booleans, so a flag can no longer be null once its setter has been
 * called.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class AssignmentColumnType extends DefaultColumnType {
    
    @Element(name = "column", required = false)
    protected String column;
    
    @Element(name = "filterOnParentSelection", required = false)
    protected Boolean filterOnParentSelection;
    
    @Element(name = "fixValue", required = false)
    protected Boolean fixValue;
    
    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;
    
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "table", required = false)
    protected String table;

    @Element(name = "tableType", required = false)
    protected RefTableType tableType;

    public AssignmentColumnType() {
        super("assignment");
    }

    public String getColumn() {
        return column;
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        Map<String, Object> map = new HashMap<>();

        map.put("type", "other");
        map.put("tableId", getTableType().formatTableToReference(getTable()));
        map.put("nameColumnField", getColumn());
        map.put("filterOnParentSelection", isFilterOnParentSelection());
        map.put("fixValue", isFixValue());
        if (getHorizontalAlignment() != null) {
            map.put("horizontalAlignment", getHorizontalAlignment().value());
        }
        map.put("notEditable", isNotEditable());

        return map;
    }

    public String getTable() {
        return table;
    }

    public RefTableType getTableType() {
        // A null table type falls back to APPLICATION, so getSettings always has a table type to
        // call formatTableToReference on.
        return ObjectUtils.firstNonNull(tableType, RefTableType.APPLICATION);
    }

    public boolean isFilterOnParentSelection() {
        // Defaults to true: only an explicit false turns this off, so both null and TRUE give
        // true.
        return !Boolean.FALSE.equals(filterOnParentSelection);
    }

    public boolean isFixValue() {
        // Unlike filterOnParentSelection, null means false here, as it does for notEditable.
        return Boolean.TRUE.equals(fixValue);
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public void setFilterOnParentSelection(boolean filterOnParentSelection) {
        this.filterOnParentSelection = filterOnParentSelection;
    }

    public void setFixValue(boolean fixValue) {
        this.fixValue = fixValue;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setTableType(RefTableType tableType) {
        this.tableType = tableType;
    }
}
