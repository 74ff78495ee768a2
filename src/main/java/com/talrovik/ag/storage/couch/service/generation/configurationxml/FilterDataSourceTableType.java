package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.filter.FilterDataSourceTable;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * All four attributes are required, so reading fails if any is missing.
 */
@Root(strict = false)
public class FilterDataSourceTableType {

    @Attribute(name = "table", required = true)
    private String table;

    @Attribute(name = "matchColumn", required = true)
    private String matchColumn;

    @Attribute(name = "joinColumn", required = true)
    private String joinColumn;

    @Attribute(name = "joinMethod", required = true)
    private String joinMethod;

    /**
     * Gets the value of the joinColumn property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getJoinColumn() {
        return joinColumn;
    }

    /**
     * Gets the value of the joinMethod property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getJoinMethod() {
        return joinMethod;
    }

    /**
     * Gets the value of the matchColumn property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getMatchColumn() {
        return matchColumn;
    }

    /**
     * Gets the value of the table property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getTable() {
        return table;
    }

    /**
     * Sets the value of the joinColumn property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setJoinColumn(String value) {
        this.joinColumn = value;
    }

    /**
     * Sets the value of the joinMethod property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setJoinMethod(String value) {
        this.joinMethod = value;
    }

    /**
     * Sets the value of the matchColumn property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setMatchColumn(String value) {
        this.matchColumn = value;
    }

    /**
     * Sets the value of the table property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setTable(String value) {
        this.table = value;
    }

    /**
     * Returns Filter data source instance.
     * 
     * @return instance of Filter data source
     */
    public FilterDataSourceTable toFilterDataSource(ApplicationContent content) {
        FilterDataSourceTable filterDataSourceTable = new FilterDataSourceTable();
        filterDataSourceTable.setTable(this.table);
        // Each raw attribute value is also used as a key for an i18n resource lookup. Every lookup
        // must return a map, because putAll rejects null.
        Map<String, String> tableNameMap = content.getI18nResourceValues(this.table);
        filterDataSourceTable.setMatchColumn(this.matchColumn);
        Map<String, String> matchColumnNameMap = content.getI18nResourceValues(this.matchColumn);
        filterDataSourceTable.setJoinColumn(this.joinColumn);
        Map<String, String> joinColumnNameMap = content.getI18nResourceValues(this.joinColumn);
        filterDataSourceTable.setJoinMethod(this.joinMethod);
        Map<String, String> joinMethodNameMap = content.getI18nResourceValues(this.joinMethod);

        // Later putAll calls overwrite earlier ones for the same key. The order of precedence is
        // joinMethod, joinColumn, table, then matchColumn. If matchColumn gives k to "A" and table
        // gives k to "B", the result holds k to "B".
        Map<String, String> nameI18nMap = new HashMap<>();
        nameI18nMap.putAll(matchColumnNameMap);
        nameI18nMap.putAll(tableNameMap);
        nameI18nMap.putAll(joinColumnNameMap);
        nameI18nMap.putAll(joinMethodNameMap);
        filterDataSourceTable.setNameI18n(nameI18nMap);
        return filterDataSourceTable;
    }
}
