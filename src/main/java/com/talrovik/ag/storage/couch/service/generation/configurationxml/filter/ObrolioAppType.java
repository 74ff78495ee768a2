package com.talrovik.ag.storage.couch.service.generation.configurationxml.filter;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The app a filter belongs to, named by its id.
 */
@Root(strict = false)
public class ObrolioAppType {

    @Attribute(name = "id", required = false)
    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
