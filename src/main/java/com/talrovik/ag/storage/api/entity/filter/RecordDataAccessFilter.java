/*
 * Adds two fields to the action, predicate and name fields inherited from RecordAccessFilter: a
 * local matchColumn and the FilterDataSourceTable it is compared against.
 */
package com.talrovik.ag.storage.api.entity.filter;

/**
 * Filters records by a column matched against a column of another table.
 */
public class RecordDataAccessFilter extends RecordAccessFilter {

    /**
     * This is a separate field from FilterDataSourceTable's own matchColumn; each is set on its
     * own.
     */
    private String matchColumn;
    private FilterDataSourceTable filterDataSourceTable;

    public FilterDataSourceTable getFilterDataSourceTable() {
        return filterDataSourceTable;
    }

    public String getMatchColumn() {
        return matchColumn;
    }

    public void setFilterDataSourceTable(final FilterDataSourceTable filterDataSourceTable) {
        this.filterDataSourceTable = filterDataSourceTable;
    }

    public void setMatchColumn(final String matchColumn) {
        this.matchColumn = matchColumn;
    }
}
