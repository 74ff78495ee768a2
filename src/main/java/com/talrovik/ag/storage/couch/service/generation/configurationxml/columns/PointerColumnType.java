/*
 * Maps a pointer column definition from XML and turns it into the settings map for that column.
 * getSettings builds a "reference" entry from the table kind, the optional app id and the table
 * name, using the "$"-joined format of RefTableType, and pairs it with the target column. The is*
 * getters resolve boolean elements left out of the XML to defaults: filterOnParentSelection falls
 * back to true, fixValue and notEditable to false. Depends-on pairs are reshaped into
 * category/item maps, and empty lists are written as null.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class PointerColumnType extends DefaultColumnType {

    /**
     * Used in the reference only when the effective table type is APPLICATION and this value is
     * non-empty; otherwise it is ignored.
     */
    @Element(name = "appId", required = false)
    protected String appId;

    /**
     * Starts as an empty list, so a freshly constructed instance returns an empty list rather than
     * null.
     */
    @ElementList(entry = "column", name = "auxiliaryColumns", required = false)
    protected List<String> auxiliaryColumns = new ArrayList<>();

    @Element(name = "column", required = false)
    protected String column;

    @ElementList(entry = "column", name = "dependsOnColumns", required = false)
    protected List<PointerDependsOnColumn> dependsOnColumns = new ArrayList<>();

    @Element(name = "filterOnParentSelection", required = false)
    protected Boolean filterOnParentSelection;

    @Element(name = "fixValue", required = false)
    protected Boolean fixValue;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "table", required = false)
    protected String table;
    @Element(name = "tableType", required = false)
    protected RefTableType tableType;

    public PointerColumnType() {
        super("pointer");
    }

    /**
     * Builds one two-key map per depends-on entry, in list order, using the same category/item
     * keys as the reference. For example, columnInCurrentTable "country" and columnInPointedTable
     * "code" give {category: country, item: code}. Called only when the list is non-empty.
     */
    private List<Map<String, String>> getCorrectDbDependencies() {

        List<Map<String, String>> result = new ArrayList<>(getDependsOnColumns().size());
        for (PointerDependsOnColumn pointerDependsOnColumn : getDependsOnColumns()) {
            Map<String, String> value = new HashMap<>();
            value.put("category", pointerDependsOnColumn.getColumnInCurrentTable());
            value.put("item", pointerDependsOnColumn.getColumnInPointedTable());
            result.add(value);
        }

        return result;
    }

    public String getAppId() {
        return appId;
    }

    public List<String> getAuxiliaryColumns() {
        return auxiliaryColumns;
    }

    public String getColumn() {
        return column;
    }

    public List<PointerDependsOnColumn> getDependsOnColumns() {
        return dependsOnColumns;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent applicationContent) {
        Map<String, Object> result = new HashMap<>();

        Map<String, String> reference = new HashMap<>();

        // With the default APPLICATION type, appId "a1" and table "orders", the category is
        // "application$a1$orders". With an empty appId it is "application$orders". With SYSTEM it
        // is "system$orders", and any appId is dropped.
        reference.put("category", getTableType() == RefTableType.APPLICATION
                && StringUtils.isNoneEmpty(this.getAppId())
                ? RefTableType.APPLICATION.formatTableToReference(this.getTable(), this.getAppId())
                : this.getTableType().formatTableToReference(this.getTable()));

        reference.put("item", this.getColumn());

        result.put("reference", reference);
        result.put("filterOnParentSelection", this.isFilterOnParentSelection());
        result.put("fixValue", this.isFixValue());
        // An empty or null list is written as null, so consumers never see an empty list here.
        result.put("auxiliaryColumns", CollectionUtils.isNotEmpty(getAuxiliaryColumns()) ? getAuxiliaryColumns() : null);
        // The null check runs first, so getCorrectDbDependencies never iterates a null list.
        result.put("dependsOnColumns", CollectionUtils.isNotEmpty(getDependsOnColumns()) ? getCorrectDbDependencies() : null);
        result.put("notEditable", this.isNotEditable());

        return result;
    }

    public String getTable() {
        return table;
    }

    public RefTableType getTableType() {
        // A missing tableType element means APPLICATION, so getSettings never calls
        // formatTableToReference on null.
        return ObjectUtils.firstNonNull(this.tableType, RefTableType.APPLICATION);
    }

    public boolean isFilterOnParentSelection() {
        // Unlike the other flags, only an explicit false disables this one; null (element absent)
        // and true both give true.
        return !Boolean.FALSE.equals(this.filterOnParentSelection);
    }

    public boolean isFixValue() {
        // Null (element absent) counts as false.
        return Boolean.TRUE.equals(fixValue);
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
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

    public void setFixValue(boolean fixValue) {
        this.fixValue = fixValue;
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
