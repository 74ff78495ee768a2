/*
 * Grants a set of Action values on one table of one application and lists the entry ids denied
 * within it, as a serializable document. As in ColumnAcl, equals and hashCode use tableId only.
 */
package com.talrovik.ag.storage.api.entity;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

public class EntryAcl extends DbDocument implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableId;
    private String appId;
    /**
     * The defaults give a new ACL no actions and no denied entries rather than null. Constructors
     * and setters may replace them with collections the caller still holds.
     */
    private EnumSet<Action> actions = EnumSet.noneOf(Action.class);
    /**
     * The default TreeSet keeps ids in natural string order, so toString lists them sorted. It
     * rejects null ids with a NullPointerException.
     */
    private Set<String> deniedEntryIds = new TreeSet<>();

    public EntryAcl() {
    }

    public EntryAcl(final String tableId, final String appId, final EnumSet<Action> actions) {
        // Delegates with a fresh empty TreeSet, so ACLs built this way start with no denied
        // entries.
        this(tableId, appId, actions, new TreeSet<String>());
    }

    public EntryAcl(final String tableId, final String appId, final EnumSet<Action> actions, final Set<String> deniedEntryIds) {
        this.tableId = tableId;
        this.appId = appId;
        this.actions = actions;
        this.deniedEntryIds = deniedEntryIds;
    }

    public EnumSet<Action> getActions() {
        return actions;
    }

    public String getAppId() {
        return appId;
    }

    public Set<String> getDeniedEntryIds() {
        return deniedEntryIds;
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

    public void setActions(final EnumSet<Action> actions) {
        this.actions = actions;
    }

    public void setAppId(final String appId) {
        this.appId = appId;
    }

    public void setDeniedEntryIds(final Set<String> deniedEntryIds) {
        this.deniedEntryIds = deniedEntryIds;
    }

    public void setTableId(final String tableId) {
        this.tableId = tableId;
    }

    @Override
    public String toString() {
        return "EntryAcl{" + "tableId='" + tableId + "', appId='" + appId + "', actions=" + actions + ", deniedEntryIds=" + deniedEntryIds + '}';
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        // Uses instanceof, so unlike the getClass check in ColumnAcl, a subclass instance can be
        // equal. appId, actions and deniedEntryIds are ignored.
        if (!(object instanceof EntryAcl)) {
            return false;
        }

        EntryAcl acl = (EntryAcl) object;

        if (tableId != null ? !tableId.equals(acl.tableId) : acl.tableId != null) {
            return false;
        }

        return true;
    }

}
