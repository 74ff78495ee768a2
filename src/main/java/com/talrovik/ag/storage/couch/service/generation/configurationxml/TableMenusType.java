/*
 * Top-level tableMenus XML element holding menu groups wrapped in a tableMenuGroups element.
 * toTableMenus converts each group in list order through toTableMenuGroup and then copies the
 * group name onto the result, because that conversion leaves the name unset.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.TableMenuGroup;
import com.talrovik.ag.storage.api.entity.TableMenus;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/** Xml class for table menu items */
@Root(name = "tableMenus")
public class TableMenusType {

    /**
     * The wrapper element is optional, and the field starts as an empty list.
     */
    @ElementList(entry = "tableMenuGroup", type = TableMenuGroupType.class, required = false, name = "tableMenuGroups", empty = false, inline = false)
    private List<TableMenuGroupType> tableMenuItemGroups = new ArrayList<>();

    public List<TableMenuGroupType> getTableMenuItemGroups() {
        return tableMenuItemGroups;
    }

    public void setTableMenuItemGroups(List<TableMenuGroupType> tableMenuItemGroups) {
        this.tableMenuItemGroups = tableMenuItemGroups;
    }

    /** Create object for later computing from XML */
    public TableMenus toTableMenus(ApplicationContent applicationContent) {
        TableMenus tableMenus = new TableMenus();

        for (TableMenuGroupType tableMenuGroupType : getTableMenuItemGroups()) {
            TableMenuGroup tableMenuGroup = tableMenuGroupType.toTableMenuGroup(applicationContent);
            // This step is needed because toTableMenuGroup builds the group without a name.
            tableMenuGroup.setGroupName(tableMenuGroupType.getGroupName());
            tableMenus.getTableMenuGroups().add(tableMenuGroup);
        }
        return tableMenus;
    }

}
