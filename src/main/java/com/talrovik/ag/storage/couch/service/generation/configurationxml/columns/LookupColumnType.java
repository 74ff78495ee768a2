/*
 * Describes a lookup column that points at a column of a reference table, read from XML, and turns
 * it into a settings map. getSettings builds a nested reference entry (category and item) and a
 * relation entry (appId, table, column, value, weak) from the fields. The getters apply the
 * defaults: the table type falls back to APPLICATION, filterOnParentSelection to true and
 * notEditable to false.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Configuration POJO for column of type "lookup". Contains configuration for
 * relations to refTables.
 *
 */
@Root(strict = false)
public class LookupColumnType extends DefaultColumnType {

    @Element(name = "appId", required = false)
    protected String appId;
    @Element(name = "column", required = true)
    protected String column;
    @Element(name = "filterOnParentSelection", required = false)
    protected Boolean filterOnParentSelection;
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;
    @Element(name = "table", required = true)
    protected String table;
    @Element(name = "tableType", required = false)
    protected RefTableType tableType;
    /**
     * value and weak stay Boolean with no default, so an absent element reaches the relation map
     * as null.
     */
    @Element(name = "value", required = false)
    private Boolean value;
    @Element(name = "weak", required = false)
    private Boolean weak;

    /**
     * Creates an instance of LookupColumnType
     */
    public LookupColumnType() {
        super("lookup");
    }

    public String getAppId() {
        return appId;
    }

    public String getColumn() {
        return column;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent context) {
        Map<String, Object> settings = new HashMap<>();

        settings.put("filterOnParentSelection", this.isFilterOnParentSelection());
        settings.put("notEditable", this.isNotEditable());
        Map<String, Object> reference = new HashMap<>();
        // Example: with tableType null and appId "a1", getTableType gives APPLICATION and appId is
        // non-empty, so the category comes from formatTableToReference(table, "a1"). With an empty
        // or null appId, or any other table type, the one-argument form is used instead.
        // getTableType never returns null, so the else branch can call it directly.
        if (this.getTableType() == RefTableType.APPLICATION && StringUtils.isNoneEmpty(this.getAppId())) {
            reference.put("category", RefTableType.APPLICATION.formatTableToReference(this.getTable(), this.getAppId()));
        } else {
            reference.put("category", this.getTableType().formatTableToReference(this.getTable()));
        }
        reference.put("item", this.getColumn());
        settings.put("reference", reference);
        Map<String, Object> relation = new HashMap<>();
        // relation stores appId as it is, null or empty included, while the category branch above
        // ignores an empty appId.
        relation.put("appId", this.getAppId());
        relation.put("table", this.getTable());
        relation.put("column", this.getColumn());
        relation.put("value", this.isValue());
        relation.put("weak", this.isWeak());
        settings.put("relation", relation);
        return settings;
    }

    public String getTable() {
        return table;
    }

    public RefTableType getTableType() {
        // Never returns null, so callers such as getSettings can call methods on the result
        // without a check.
        return ObjectUtils.firstNonNull(tableType, RefTableType.APPLICATION);
    }

    public boolean isFilterOnParentSelection() {
        // Only an explicit false turns this off; both null and true give true.
        return !Boolean.FALSE.equals(filterOnParentSelection);
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(this.notEditable);
    }

    public Boolean isValue() {
        return this.value;
    }

    public Boolean isWeak() {
        return this.weak;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public void setFilterOnParentSelection(boolean filterOnParentSelection) {
        this.filterOnParentSelection = filterOnParentSelection;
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

    public void setValue(Boolean value) {
        this.value = value;
    }

    public void setWeak(Boolean weak) {
        this.weak = weak;
    }
}
