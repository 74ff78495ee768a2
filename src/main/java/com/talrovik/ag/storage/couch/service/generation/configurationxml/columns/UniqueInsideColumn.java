package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A column of another table inside which a value must be unique.
 */
@Root(strict = false)
public class UniqueInsideColumn {

    @Attribute(name = "table", required = true)
    private String table;

    @Attribute(name = "column", required = true)
    private String column;

    public String getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }
}
