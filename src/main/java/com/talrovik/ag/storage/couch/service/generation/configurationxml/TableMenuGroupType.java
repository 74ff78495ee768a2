/*
 * Reads a named group of table menus from XML and turns it into a TableMenuGroup entity. One list
 * holds export, import and function menu elements mixed together. toTableMenuGroup converts each
 * through toTableMenuItem and appends the results in list order. This method does not set the
 * group name on the result; TableMenusType copies it after the call.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.TableMenuGroup;
import com.talrovik.ag.storage.api.entity.TableMenuItem;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/** XML class for table menu group */
@Root(name = "tableMenuGroup")
public class TableMenuGroupType {

    @Attribute(name = "groupName", required = true)
    private String groupName;
    /**
     * With inline entries, each exportMenu, importMenu or functionMenu element sits directly under
     * the group with no wrapper element. Its element name picks the subtype it is bound to.
     */
    @ElementListUnion(value = {
            @ElementList(entry = "exportMenu", type = ExportTableMenuType.class, required = false, empty = false, inline = true),
            @ElementList(entry = "importMenu", type = ImportTableMenuType.class, required = false, empty = false, inline = true),
            @ElementList(entry = "functionMenu", type = FunctionTableMenuType.class, required = false, empty = false, inline = true)
    })
    protected TableMenuTypeList tableMenus = new TableMenuTypeList();

    /**
     * Gets name of the group
     *
     * @return name of the group
     */
    public String getGroupName() {
        return groupName;
    }

    public List<TableMenuType> getTableMenus() {
        return tableMenus;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setTableMenus(TableMenuTypeList tableMenus) {
        this.tableMenus = tableMenus;
    }

    /** Create object for later computing from XML */
    public TableMenuGroup toTableMenuGroup(ApplicationContent applicationContent) {
        TableMenuGroup tableMenuGroup = new TableMenuGroup();

        // Iteration follows list order, so the entity's items keep the order the menus appear in
        // the XML.
        for (TableMenuType tableMenu : tableMenus) {
            TableMenuItem menuItem = tableMenu.toTableMenuItem(applicationContent);
            tableMenuGroup.getTableMenuItems().add(menuItem);
        }

        return tableMenuGroup;
    }

    /**
     * The field and the setter use this concrete list type, while getTableMenus exposes it as a
     * plain List of TableMenuType.
     */
    public static class TableMenuTypeList extends ArrayList<TableMenuType> {
    }
}
