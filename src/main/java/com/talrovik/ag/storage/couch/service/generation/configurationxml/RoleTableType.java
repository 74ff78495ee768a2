/*
 * Holds one table's id and its optional create, delete, read and update flags as read from XML
 * attributes. The flags are boxed Booleans that stay null when the attribute is absent. The
 * is-getters treat null the same as false. The setters take primitive booleans, so a flag set
 * through them is never null.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * XML representation of Role CRUD capabilities for table
 *
 */
@Root(strict = false)
public class RoleTableType {

    @Attribute(name = "id", required = false)
    protected String id;

    @Attribute(name = "create", required = false)
    protected Boolean create;

    @Attribute(name = "delete", required = false)
    protected Boolean delete;

    @Attribute(name = "read", required = false)
    protected Boolean read;

    @Attribute(name = "update", required = false)
    protected Boolean update;

    public String getId() {
        return id;
    }

    /**
     * Boolean.TRUE.equals makes a missing attribute (null) return false without a null check, e.g.
     * no create attribute gives isCreate() == false.
     */
    public boolean isCreate() {
        return Boolean.TRUE.equals(create);
    }

    public boolean isDelete() {
        return Boolean.TRUE.equals(delete);
    }

    public boolean isRead() {
        return Boolean.TRUE.equals(read);
    }

    public boolean isUpdate() {
        return Boolean.TRUE.equals(update);
    }

    public void setCreate(boolean createFlag) {
        this.create = createFlag;
    }

    public void setDelete(boolean deleteFlag) {
        this.delete = deleteFlag;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRead(boolean readFlag) {
        this.read = readFlag;
    }

    public void setUpdate(boolean updateFlag) {
        this.update = updateFlag;
    }

}
