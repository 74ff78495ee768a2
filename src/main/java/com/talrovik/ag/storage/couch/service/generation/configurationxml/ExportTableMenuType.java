/*
 * Reads an export entry of a table's menu from the configuration XML and turns it into an
 * ExportTableMenuItem.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.ExportTableMenuItem;
import com.talrovik.ag.storage.api.entity.TableMenuItem;

import org.simpleframework.xml.Root;

/** Table menu entry that exports the table's data */
@Root(strict = false)
public class ExportTableMenuType extends TableDataMenuType {

    @Override
    protected TableMenuItem createTableMenuItem() {
        // Each call builds a new item, which the inherited setTypeOnItem fills before it is
        // returned.
        ExportTableMenuItem item = new ExportTableMenuItem();
        setTypeOnItem(item);
        return item;
    }

    @Override
    public String getSubType() {
        return "exportMenu";
    }
}
