package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Marks a table whose rows are synchronized with the SSO users; active names the column that
 * tells whether a row's user is active.
 */
@Root(strict = false)
public class UserSynchronizationType {

    @Attribute(name = "active", required = true)
    private String active;

    public String getActive() {
        return active;
    }

    public void setActive(final String active) {
        this.active = active;
    }
}
