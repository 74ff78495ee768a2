/*
 * A named group of table menu items, mapped to JSON with null fields omitted.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class TableMenuGroup {

    private String groupName;

    /**
     * Starts as an empty list, so a new group serializes an empty array. Setting it to null makes
     * the field disappear from the JSON instead.
     */
    private List<TableMenuItem> tableMenuItems = new ArrayList<>();

    public String getGroupName() {
        return groupName;
    }

    public List<TableMenuItem> getTableMenuItems() {
        return tableMenuItems;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setTableMenuItems(List<TableMenuItem> tableMenuItems) {
        this.tableMenuItems = tableMenuItems;
    }
}
