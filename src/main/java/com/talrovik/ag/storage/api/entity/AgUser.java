/*
 * User document that carries identity data, per-table entry and column ACLs, events, per-app
 * settings and location. It answers access questions for tables, entries, columns and plugins.
 * Every access check grants access early to developers, hidden tables and tables without an app
 * id, then falls back to the first ACL whose table id matches. Entry ACLs can be merged in by
 * table id. Copies are made through a Jackson JSON round trip, which drops fields marked
 * `@JsonIgnore`.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AgUser extends AbstractAgDocument implements Cloneable, Serializable {


    public static final String TYPE = "user";
    /**
     * Force Java serialization version
     */
    private static final long serialVersionUID = 1L;
    private boolean developer;
    private String userId;
    private String company;
    private Set<EntryAcl> entryAcls = new HashSet<>();
    private Set<ColumnAcl> columnAcls = new HashSet<>();
    private String userName;
    /**
     * Ordered by the event-date comparator; `setUserEvents` replaces this with whatever set is
     * passed in.
     */
    private Set<UserEvent> userEvents = new TreeSet(UserEvent.ByDateComparator);
    private Map<String, UserAppSettings> appSettings = new HashMap<>();
    private String lastUserIp;
    private UserLocationData userLocation;

    public AgUser() {
        //default constructor
    }

    public AgUser(String userId, String company, String userName) {
        this.userId = userId;
        this.company = company;
        this.userName = userName;
    }

    public Map<String, UserAppSettings> getAppSettings() {
        return appSettings;
    }

    public Set<ColumnAcl> getColumnAcls() {
        return columnAcls;
    }

    public String getCompany() {
        return company;
    }

    /**
     * Linear scan returning the first ACL for the table, or null. `tableId` must be non-null.
     */
    public EntryAcl getEntryAclByTableId(String tableId) {
        for (EntryAcl entryAcl : entryAcls) {
            if (tableId.equals(entryAcl.getTableId())) {
                return entryAcl;
            }
        }
        return null;
    }

    public Set<EntryAcl> getEntryAcls() {
        return entryAcls;
    }

    public List<EntryAcl> getEntryAclsByAppId(String appId) {
        List<EntryAcl> resultList = new ArrayList<>();
        for (EntryAcl entryAcl : entryAcls) {
            if (appId.equals(entryAcl.getAppId())) {
                resultList.add(entryAcl);
            }
        }
        return resultList;
    }

    public List<UserEvent> getEventsByType(UserEvent.UserEventType type) {
        return userEvents.stream().filter((event) -> type.equals(event.getType())).collect(Collectors.toList());
    }

    @JsonIgnore
    public String getLastUserIp() {
        return lastUserIp;
    }

    /**
     * Picks the event of that type with the largest timestamp, or null if there is none.
     */
    public UserEvent getMostRecentEvent(UserEvent.UserEventType type) {
        return getEventsByType(type).stream().sorted(Comparator.comparingLong(UserEvent::getTimestamp).reversed()).findFirst().orElse(null);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public Set<UserEvent> getUserEvents() {
        return userEvents;
    }

    public String getUserId() {
        return userId;
    }

    public UserLocationData getUserLocation() {
        return userLocation;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Only the first column ACL for this table decides. If that ACL has no entry for the column,
     * or the entry lists the action, access is granted. With no ACL for the table, the result is
     * also true.
     */
    public boolean hasAccessToColumn(ColumnAction columnAction, Table table, String columnName) {
        if (isDeveloper()) {
            return true;
        }
        if (table.isHidden()) {
            return true;
        }
        if (table.getAppId() == null) {
            return true;
        }
        for (ColumnAcl columnAcl : columnAcls) {
            if (!table.getId().equals(columnAcl.getTableId())) {
                continue;
            }
            // A missing column entry means the column is unrestricted.
            Set<ColumnAction> actions = columnAcl.getActions().get(columnName);
            if (actions == null || actions.contains(columnAction)) {
                // has access
                break;
            }
            // no access to such a column
            return false;
        }

        return true;
    }

    /**
     * Checks if the user has access to the entry specified by entryData or not.
     *
     * @param requiredAction the action that user request.
     * @param table the table where entry belongs.
     * @param entryData the entry data. CREATE action cannot be used here, since
     * it will not be a valid operation (there is no entry data in create
     * action).
     * @return true if user has access to the entry, false otherwise.
     */
    public boolean hasAccessToEntry(Action requiredAction, Table table, Map<String, Object> entryData) {

        // SSO user synchronized table
        if (table.getSsoUserSynchronization() != null) {

            // create not allowed
            if (requiredAction == Action.CREATE) {
                return false;
            }

            // delete only if entry user is not active
            if (requiredAction == Action.DELETE && Boolean.TRUE.equals(entryData.get(table.getSsoUserSynchronization().getActive()))) {
                return false;
            }
        }

        if (isDeveloper()) {
            return true;
        }

        // SubusersOwn has access to entries only created by this user (except main user)
        if (table.getAccessType() == TableAccessType.SUBUSERS_OWN && !this.isMainUser()
                && !this.getUserId().equals(entryData.get("$createdBy"))) {
            return false;
        }

        if (table.isHidden()) {
            return true;
        }

        // Only reached by non-developers on non-hidden tables; earlier returns can still answer
        // CREATE without throwing.
        if (requiredAction == Action.CREATE) {
            throw new IllegalArgumentException("cannot check access for CREATE action");
        }

        if (table.getAppId() == null) {
            // table without appId -> allow access
            return true;
        }

        // The first ACL for the table decides. The action must be listed, and the entry's `_id`
        // must not be among the denied ids. With no ACL for the table, access is denied.
        for (EntryAcl entryAcl : entryAcls) {
            if (!entryAcl.getTableId().equals(table.getId())) {
                continue;
            }

            if (!entryAcl.getActions().contains(requiredAction)) {
                // action is not permitted => deny access
                return false;
            }

            if (!entryAcl.getDeniedEntryIds().contains(entryData.get("_id"))) {
                // entry is not denied => allow access
                return true;
            }

            // no access
            return false;
        }

        return false;
    }

    /**
     * Table-level access never covers CREATE or DELETE for ordinary users. Any other action, such
     * as UPDATE, is granted only if the table's first ACL lists READ.
     */
    public boolean hasAccessToTable(Action requiredAction, Table table) {
        if (isDeveloper()) {
            return true;
        }
        if (table.isHidden()) {
            return true;
        }
        if (table.getAppId() == null) {
            // table without appId -> allow access
            return true;
        }
        
        // no table access for CREATE and DELETE
        if (requiredAction == Action.DELETE || requiredAction == Action.CREATE) {
            return false;
        }

        for (EntryAcl entryAcl : entryAcls) {
            if (!table.getId().equals(entryAcl.getTableId())) {
                continue;
            }
            return entryAcl.getActions().contains(Action.READ);
        }
        return false;
    }

    public boolean hasCRUDAccessToPlugin(Plugin plugin) {
        // Compares companies; `company` must be non-null.
        return getCompany().equals(plugin.getCompany());
    }

    /**
     * has access to requested action on given table
     */
    public boolean hasCRUDAccessToTable(Action requiredAction, Table table) {
        if (isDeveloper()) {
            return true;
        }
        if (table.isHidden()) {
            return true;
        }
        if (table.getAppId() == null) {
            // table without appId -> allow access
            return true;
        }
        for (EntryAcl entryAcl : entryAcls) {
            if (table.getId().equals(entryAcl.getTableId())) {
                return entryAcl.getActions().contains(requiredAction);
            }
        }
        return false;
    }

    public boolean hasCreateEntryAccess(Table table) {
        // SSO user synchronized table -> create not allowed
        if (table.getSsoUserSynchronization() != null) {
            return false;
        }

        if (isDeveloper()) {
            return true;
        }

        if (table.isHidden()) {
            return true;
        }

        if (table.getAppId() == null) {
            // table without appId -> allow access
            return true;
        }

        for (EntryAcl entryAcl : entryAcls) {
            if (table.getId().equals(entryAcl.getTableId())) {
                return entryAcl.getActions().contains(Action.CREATE);
            }
        }
        return false;
    }

    public boolean isDeveloper() {
        return developer;
    }

    public boolean isMainUser() {
        // A main user's company is `mainUser` followed by the user id. For example, userId `42`
        // with company `mainUser42` gives true.
        return ("mainUser" + this.getUserId()).equals(this.getCompany());
    }

    /**
     * For each incoming ACL, an existing ACL with the same table id is updated in place by union.
     * Otherwise the incoming object itself is added to the set.
     */
    public void mergeAcls(Collection<EntryAcl> newEntryAcls) {
        for (EntryAcl newEntryAcl : newEntryAcls) {
            EntryAcl currentEntryAcl = getEntryAclByTableId(newEntryAcl.getTableId());
            if (currentEntryAcl == null) {
                entryAcls.add(newEntryAcl);
            } else {
                mergeAcls(currentEntryAcl, newEntryAcl);
            }
        }
    }

    public void setAppSettings(final Map<String, UserAppSettings> appSettings) {
        this.appSettings = appSettings;
    }

    public void setColumnAcls(Set<ColumnAcl> columnAcls) {
        this.columnAcls = columnAcls;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setDeveloper(boolean developer) {
        this.developer = developer;
    }

    public void setEntryAcls(Set<EntryAcl> entryAcls) {
        this.entryAcls = entryAcls;
    }

    @JsonIgnore
    public void setLastUserIp(final String lastUserIp) {
        this.lastUserIp = lastUserIp;
    }

    public void setUserEvents(final Set<UserEvent> userEvents) {
        this.userEvents = userEvents;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserLocation(final UserLocationData userLocation) {
        this.userLocation = userLocation;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        // Only identity and ACL fields are printed; events, settings, location and anonymous
        // properties are left out.
        final StringBuilder sb = new StringBuilder();
        sb.append("AgUser{id='").append(getId()).append("'");
        sb.append(", revision='").append(getRevision()).append("'");
        sb.append(", userId='").append(userId);
        sb.append("', company='").append(company).append("'");
        sb.append(", entryAcls=").append(entryAcls);
        sb.append(", columnAcls=").append(columnAcls);
        sb.append(", userName='").append(userName).append("'");
        sb.append(", developer='").append(developer).append("'}");
        return sb.toString();
    }

    @Override
    public AgUser clone() {
        // Serializing and reading back yields a deep copy. `lastUserIp` is `@JsonIgnore` and comes
        // back null, and `$type` is dropped again on read.
        final ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(mapper.writeValueAsString(this), getClass());
        } catch (IOException e) {
            throw new IllegalStateException("User object can't be ", e);
        }
    }

    private void mergeAcls(final EntryAcl toChange, final EntryAcl newValue) {
        // Merging only widens access: actions and denied ids are unioned, never removed.
        toChange.getActions().addAll(newValue.getActions());
        toChange.getDeniedEntryIds().addAll(newValue.getDeniedEntryIds());
    }

}
