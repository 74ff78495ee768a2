/*
 * Binds one plugin argument element with Simple XML. Both id and value are optional attributes, so
 * either getter may return null, and only the value can be replaced after reading.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One named argument of a plugin.
 */
@Root(strict = false)
public class PluginArgument {

    @Attribute(name = "id", required = false)
    private String id;

    @Attribute(name = "value", required = false)
    private String value;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
