/*
 * Converts an XML record filter element that matches on a data column into a
 * RecordDataAccessFilter entity. toFilter copies the inherited mainUserRecordsFiltered, action and
 * predicate values, then this type's match column and nested data-source table. It also builds the
 * entity's localized name by looking up i18n values for action, predicate and matchColumn through
 * ApplicationContent and merging the three maps.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.filter.RecordDataAccessFilter;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** XML class for RecordDataAccessFilter record access filtering */
@Root(strict = false)
public class RecordDataAccessFilterType extends RecordAccessFilterType {

    /**
     * toFilter dereferences this field without a check and converts it through toFilterDataSource
     * with the same ApplicationContent.
     */
    @Element(name = "filterDataSourceTable", required = true)
    private FilterDataSourceTableType filterDataSourceTableType;
    @Attribute(name = "matchColumn", required = true)
    private String matchColumn;

    public FilterDataSourceTableType getFilterDataSourceTableType() {
        return filterDataSourceTableType;
    }

    public String getMatchColumn() {
        return matchColumn;
    }

    public void setMatchColumn(String matchColumn) {
        this.matchColumn = matchColumn;
    }

    public RecordDataAccessFilter toFilter(ApplicationContent applicationContent) {
        RecordDataAccessFilter recordDataAccessFilter = new RecordDataAccessFilter();

        recordDataAccessFilter.setMainUserRecordsFiltered(mainUserRecordsFiltered);
        recordDataAccessFilter.setAction(action);
        Map<String, String> actionMap = applicationContent.getI18nResourceValues(action);
        recordDataAccessFilter.setPredicate(predicate);
        Map<String, String> predicateMap = applicationContent.getI18nResourceValues(predicate);
        recordDataAccessFilter.setMatchColumn(matchColumn);
        Map<String, String> matchColumnMap = applicationContent.getI18nResourceValues(matchColumn);
        recordDataAccessFilter.setFilterDataSourceTable(filterDataSourceTableType.toFilterDataSource(applicationContent));
        // putAll overwrites on duplicate keys, so the later map wins: with action {k: "A"},
        // predicate {k: "P"} and matchColumn {k: "M"}, the merged name is {k: "M"}.
        HashMap<String, String> merged = new HashMap<>();
        merged.putAll(actionMap);
        merged.putAll(predicateMap);
        merged.putAll(matchColumnMap);
        recordDataAccessFilter.setNameI18n(merged);

        return recordDataAccessFilter;
    }
}
