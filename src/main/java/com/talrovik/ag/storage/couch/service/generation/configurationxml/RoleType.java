package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A user role of the configuration XML: the platform it applies to and the access it needs to
 * each table.
 */
@Root(strict = false)
public class RoleType {

    @Attribute(name = "id", required = false)
    protected String id;

    @Attribute(name = "name", required = false)
    protected String name;

    /**
     * A role that names no platform applies to all of them.
     */
    @Attribute(name = "platform", required = false)
    protected RolePlatform platform = RolePlatform.ALL;

    @ElementList(name = "tables", entry = "table", required = false)
    protected List<RoleTableType> tables = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RolePlatform getPlatform() {
        return platform;
    }

    public List<RoleTableType> getTables() {
        return tables;
    }
}
