package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One value of an enum list: its key and the string resource that names it.
 */
@Root(strict = false)
public class EnumKeyValue {

    @Attribute(name = "key", required = true)
    private String key;

    @Attribute(name = "resourceId", required = false)
    private String resourceId;

    public String getKey() {
        return key;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public void setResourceId(final String resourceId) {
        this.resourceId = resourceId;
    }
}
