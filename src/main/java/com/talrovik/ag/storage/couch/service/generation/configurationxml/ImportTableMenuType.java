/*
 * Reads an import entry of a table's menu from the configuration XML and turns it into an
 * ImportTableMenuItem.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.ImportTableMenuItem;
import com.talrovik.ag.storage.api.entity.TableMenuItem;

import org.simpleframework.xml.Root;

/** Table menu entry that imports data into the table */
@Root(strict = false)
public class ImportTableMenuType extends TableDataMenuType {

    @Override
    protected TableMenuItem createTableMenuItem() {
        // Each call builds a new item, which the inherited setTypeOnItem fills before it is
        // returned.
        ImportTableMenuItem item = new ImportTableMenuItem();
        setTypeOnItem(item);
        return item;
    }

    @Override
    public String getSubType() {
        return "importMenu";
    }
}
