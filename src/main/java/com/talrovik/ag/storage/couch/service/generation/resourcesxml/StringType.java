/*
 * Binds one string element with Simple XML. The name attribute is required. The text body is
 * optional, so getValue may return null.
 */
package com.talrovik.ag.storage.couch.service.generation.resourcesxml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One named string of a strings.xml.
 */
@Root(name = "string", strict = false)
public class StringType {

    @Attribute(name = "name")
    private String name;

    @Text(required = false)
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
