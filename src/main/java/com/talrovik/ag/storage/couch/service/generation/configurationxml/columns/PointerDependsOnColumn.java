package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A pointer's dependency: the pointed table's rows are those whose column matches the value of a
 * column of the current table.
 */
@Root(strict = false)
public class PointerDependsOnColumn {

    @Attribute(name = "columnInCurrentTable", required = true)
    private String columnInCurrentTable;

    @Attribute(name = "columnInPointedTable", required = true)
    private String columnInPointedTable;

    public String getColumnInCurrentTable() {
        return columnInCurrentTable;
    }

    public String getColumnInPointedTable() {
        return columnInPointedTable;
    }
}
