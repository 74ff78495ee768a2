package com.talrovik.ag.storage.api.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu groups of a table.
 */
public class TableMenus {

    /**
     * Starts as an empty list rather than null, so it can be iterated before any groups are set.
     * setTableMenuGroups may still replace it with null.
     */
    private List<TableMenuGroup> tableMenuGroups = new ArrayList<>();

    public List<TableMenuGroup> getTableMenuGroups() {
        return tableMenuGroups;
    }

    public void setTableMenuGroups(final List<TableMenuGroup> tableMenuGroups) {
        this.tableMenuGroups = tableMenuGroups;
    }
}
