package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A period a date-time difference leaves out, given by the columns holding its start and end.
 */
@Root(strict = false)
public class ExcludePeriod {

    @Attribute(name = "fieldStart", required = true)
    private String fieldStart;

    @Attribute(name = "fieldEnd", required = true)
    private String fieldEnd;

    public String getFieldStart() {
        return fieldStart;
    }

    public String getFieldEnd() {
        return fieldEnd;
    }
}
