/*
 * Stores, for one table and application, a set of ColumnAction values per string key as a
 * serializable document. Its identity rests on tableId alone: equals and hashCode ignore appId and
 * actions.
 */
package com.talrovik.ag.storage.api.entity;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ColumnAcl extends DbDocument implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty HashMap for the no-arg constructor. The other constructor and setActions
     * store the caller's map reference, which getActions returns directly, so an edit made through
     * either side shows up in the other.
     */
    private Map<String, EnumSet<ColumnAction>> actions = new HashMap<>();
    private String tableId;
    private String appId;

    public ColumnAcl() {
    }

    public ColumnAcl(final String tableId, final String appId, final Map<String, EnumSet<ColumnAction>> actions) {
        super();
        this.tableId = tableId;
        this.appId = appId;
        this.actions = actions;
    }

    public Map<String, EnumSet<ColumnAction>> getActions() {
        return actions;
    }

    public String getAppId() {
        return appId;
    }

    public String getTableId() {
        return tableId;
    }

    @Override
    public int hashCode() {
        if (tableId != null) {
            return tableId.hashCode();
        } else {
            return 0;
        }
    }

    public void setActions(final Map<String, EnumSet<ColumnAction>> actions) {
        this.actions = actions;
    }

    public void setAppId(final String appId) {
        this.appId = appId;
    }

    public void setTableId(final String tableId) {
        this.tableId = tableId;
    }

    @Override
    public String toString() {
        return "ColumnAcl{"
                + "tableId='"
                + tableId
                + "', appId='"
                + appId
                + "', actions="
                + actions + '}';
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        // Uses getClass, so an instance of a subclass never equals a ColumnAcl. Two ACLs with the
        // same tableId are equal even with different appId or actions, and they collapse to one
        // element in hash-based sets.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        ColumnAcl acl = (ColumnAcl) object;

        if (tableId != null ? !tableId.equals(acl.tableId) : acl.tableId != null) {
            return false;
        }

        return true;
    }
}
