/*
 * Describes a table as a Jackson-mapped document: its columns, record access filters, replication,
 * audit, menus, map pop-up and localized names, with several JSON property names taken from the
 * string constants. Column lookups walk the columns list in order and return the first match or
 * null, so columns must be set before a lookup scans it. Some getters derive values: access type
 * falls back to ALL, and replication type falls back to the deprecated allowReplication flag.
 * Equality and hashing depend only on the document id.
 */
package com.talrovik.ag.storage.api.entity;

import com.talrovik.ag.storage.api.entity.filter.RecordDataAccessFilter;
import com.talrovik.ag.storage.api.entity.filter.RecordRoleAccessFilter;
import com.talrovik.ag.storage.api.entity.filter.RecordUserAccessFilter;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.AllowedAccess;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.UserSynchronizationType;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Table
extends AbstractAgDocument
implements Translated {
    public static final String APP_ID = "appId";

    public static final String COMPANY = "$company";

    public static final String INFO = "$info";
    public static final String MAP_POPUP = "mapPopup";
    public static final String NAME = "name";
    public static final String RECORD_DATA_ACCESS_FILTER = "recordDataAccessFilter";
    public static final String RECORD_ROLE_ACCESS_FILTER = "recordRoleAccessFilter";
    public static final String RECORD_USER_ACCESS_FILTER = "recordUserAccessFilter";

    public static final String REFERENCES = "references";
    public static final String SSO_USER_SYNCHRONIZATION = "ssoUserSynchronization";

    public static final String TABLE_AUDIT = "audit";

    public static final String TABLE_MENUS = "tableMenus";
    /**
     * TYPE holds the same text that getType returns as a literal.
     */
    public static final String TYPE = "table";
    private TableAccessType accessType;
    private AllowedAccess allowed;
    @JsonProperty(value = APP_ID)
    private String appId;
    @JsonProperty(value = TABLE_AUDIT)
    private TableAudit audit;
    private boolean bigData;
    private String bigDataFilterColumn;
    /**
     * Read only while replicationType is null; its default of true means a table with neither
     * value set reports TableReplicationType.ALL.
     */
    @JsonProperty(value = "$allowReplication")
    @Deprecated
    private boolean allowReplication = true;
    /**
     * Defaults to true, so a new Table, or a document without this property, is marked for
     * encryption.
     */
    private boolean encrypt = true;
    private List<Column> columns;
    @JsonProperty(value = COMPANY)
    private String company;
    private long createdOn;
    private String editableExpression;
    /**
     * Defaults to -1 rather than 0, so an unset value can be told apart from an explicit zero.
     */
    private int historicize = -1;
    private Holidays holidays;
    @JsonProperty(value = MAP_POPUP)
    private MapPopup mapPopup;
    @JsonProperty(value = NAME)
    private String name;
    private Map<String, String> nameI18n;
    private boolean noErasableContent;
    @JsonProperty(value = RECORD_DATA_ACCESS_FILTER)
    private RecordDataAccessFilter recordDataAccessFilter;
    @JsonProperty(value = RECORD_ROLE_ACCESS_FILTER)
    private RecordRoleAccessFilter recordRoleAccessFilter;
    @JsonProperty(value = RECORD_USER_ACCESS_FILTER)
    private RecordUserAccessFilter recordUserAccessFilter;
    @JsonProperty(value = REFERENCES)
    private Map<String, Set<String>> references;
    private TableReplicationType replicationType;
    @JsonProperty(value = SSO_USER_SYNCHRONIZATION)
    private UserSynchronizationType ssoUserSynchronization;
    private boolean system;
    @JsonProperty(value = TABLE_MENUS)
    private TableMenus tableMenus;
    private long timestamp;
    @JsonProperty(value = INFO)
    private Map<String, Object> updateInfo;
    
    private boolean monitorable = false;

    private List<RowValidationAction> validationActions;
    private boolean hidden;

    /**
     * Null-safe comparison used by getColumnByFieldAndDataType. Two nulls are equal, and a null
     * never equals a non-null; otherwise o1.equals(o2) decides. It is private and takes two
     * arguments, so it overloads the public equals(Object) and never replaces it.
     */
    private boolean equals(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        }
        return o1.equals(o2);
    }

    /**
     * Matches fieldName against each column's translated name for locale when the column has one,
     * and against its base name otherwise. For a column named "Price" with nameI18n
     * {"de":"Preis"}, locale "de" finds it by "Preis" but not by "Price", while locale "fr" or
     * null finds it by "Price". Column names and any translation used must be non-null, or the
     * comparison throws.
     */
    public Column findColumn(String fieldName, String locale) {
        for (Column column : this.columns) {
            String name = column.getName();
            if (locale != null && column.getNameI18n() != null && column.getNameI18n().containsKey(locale)) {
                name = column.getNameI18n().get(locale);
            }
            if (!name.equals(fieldName)) continue;
            return column;
        }
        return null;
    }

    /**
     * A null access type reads as ALL, so callers never get null here even though the setter
     * accepts it.
     */
    public TableAccessType getAccessType() {
        return this.accessType == null ? TableAccessType.ALL : this.accessType;
    }

    public AllowedAccess getAllowedAcls() {
        return this.allowed;
    }

    public String getAppId() {
        return this.appId;
    }

    public TableAudit getAudit() {
        return this.audit;
    }

    public String getBigDataFilterColumn() {
        return this.bigDataFilterColumn;
    }

    /**
     * Field and data type id are both compared with the null-safe helper, so passing null for
     * either matches columns whose value is also null.
     */
    public Column getColumnByFieldAndDataType(String field, String dataTypeId) {
        for (Column column : this.columns) {
            if (!this.equals(column.getField(), field) || !this.equals(column.getDataTypeDefinitionId(), dataTypeId))
                continue;
            return column;
        }
        return null;
    }

    /**
     * A column matches when the argument equals its field or its id, so a column with field "f1"
     * and id "c7" is found by either string. Each scanned column's field must be non-null, since
     * it is dereferenced before the id check.
     */
    public Column getColumnByFieldName(String field) {
        for (Column column : this.columns) {
            String id = column.getId() == null ? null : column.getId();
            if (!column.getField().equals(field) && (id == null || !id.equals(field))) continue;
            return column;
        }
        return null;
    }

    /**
     * Checks the values of each column's nameI18n in every language, not the base name. Columns
     * without translations are skipped, and the first column whose map contains value wins.
     */
    public Column getColumnByLocalizedName(String value) {
        for (Column column : this.columns) {
            if (column.getNameI18n() == null || !column.getNameI18n().containsValue(value)) continue;
            return column;
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on the base name only. Translations are ignored, and the name of
     * each scanned column must be non-null.
     */
    public Column getColumnByName(String name) {
        for (Column column : this.columns) {
            if (!column.getName().equals(name)) continue;
            return column;
        }
        return null;
    }

    public List<Column> getColumns() {
        return this.columns;
    }

    /**
     * Builds a new list of the columns whose type id equals the argument. Columns with a null type
     * id are skipped, so a null argument yields an empty list.
     */
    public Collection<Column> getColumnsByDataType(String dataTypeDefinitionId) {
        ArrayList<Column> res = new ArrayList<Column>();
        for (Column c : this.columns) {
            if (c.getDataTypeDefinitionId() == null || !c.getDataTypeDefinitionId().equals(dataTypeDefinitionId))
                continue;
            res.add(c);
        }
        return res;
    }

    public String getCompany() {
        return this.company;
    }

    public long getCreatedOn() {
        return this.createdOn;
    }

    public String getEditableExpression() {
        return this.editableExpression;
    }

    public int getHistoricize() {
        return this.historicize;
    }

    public Holidays getHolidays() {
        return this.holidays;
    }

    public MapPopup getMapPopup() {
        return this.mapPopup;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Uses the translation for lang only when it is non-empty; a missing key, a null value or ""
     * falls back to the base name. With name "Orders" and nameI18n {"de":"", "fr":"Commandes"},
     * "de" returns "Orders" and "fr" returns "Commandes".
     */
    public String getNameByLocale(String lang) {
        String key = this.getName();
        if (lang != null && this.nameI18n != null) {
            String i18Key = this.nameI18n.get(lang);
            if (StringUtils.isNotEmpty(i18Key)) {
                key = i18Key;
            }
        }
        return key;
    }

    @Override
    public Map<String, String> getNameI18n() {
        return this.nameI18n;
    }

    public RecordDataAccessFilter getRecordDataAccessFilter() {
        return this.recordDataAccessFilter;
    }

    public RecordRoleAccessFilter getRecordRoleAccessFilter() {
        return this.recordRoleAccessFilter;
    }

    public RecordUserAccessFilter getRecordUserAccessFilter() {
        return this.recordUserAccessFilter;
    }

    public Map<String, Set<String>> getReferences() {
        return this.references;
    }

    /**
     * An explicit replication type always wins. Otherwise the deprecated flag maps true to ALL and
     * false to NONE, so TABLE is returned only when it was set explicitly.
     */
    public TableReplicationType getReplicationType() {
        if (this.replicationType == null) {
            return this.allowReplication ? TableReplicationType.ALL : TableReplicationType.NONE;
        }
        return this.replicationType;
    }

    public UserSynchronizationType getSsoUserSynchronization() {
        return this.ssoUserSynchronization;
    }

    public TableMenus getTableMenus() {
        return this.tableMenus;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.talrovik.ag.storage.api.entity.AbstractAgDocument#getType()
     */
    @Override
    public String getType() {
        // Returns a literal equal to TYPE rather than the constant, so the two must change
        // together.
        return "table";
    }

    public Map<String, Object> getUpdateInfo() {
        return this.updateInfo;
    }

    public List<RowValidationAction> getValidationActions() {
        return this.validationActions;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes only the id, matching equals; all tables without an id hash to 0.
        return this.getId() == null ? 0 : this.getId().hashCode();
    }

    /**
     * Inverse of the fallback in getReplicationType. With an explicit type only ALL counts as
     * true, so TABLE and NONE both give false.
     */
    @Deprecated
    public boolean isAllowReplication() {
        if (this.replicationType != null) {
            return this.replicationType == TableReplicationType.ALL;
        }
        return this.allowReplication;
    }

    public boolean isBigData() {
        return this.bigData;
    }

    public boolean isEncrypt() {
        return this.encrypt;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isMonitorable() {
        return monitorable;
    }

    public boolean isNoErasableContent() {
        return this.noErasableContent;
    }

    public boolean isSystem() {
        return this.system;
    }

    public void setAccessType(TableAccessType accessType) {
        this.accessType = accessType;
    }

    @Deprecated
    public void setAllowReplication(boolean allowReplication) {
        this.allowReplication = allowReplication;
    }

    public void setAllowedAcls(AllowedAccess allowed) {
        this.allowed = allowed;
    }

    /**
     * Drops the "$lastModificationSource" property so it is never kept as an anonymous value, and
     * passes every other name to the parent. The name must be non-null.
     */
    @Override
    public void setAnonymous(String name, Object value) {
        if (name.equals("$lastModificationSource")) {
            return;
        }
        super.setAnonymous(name, value);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAudit(TableAudit audit) {
        this.audit = audit;
    }

    public void setBigData(boolean bigData) {
        this.bigData = bigData;
    }

    public void setBigDataFilterColumn(String bigDataFilterColumn) {
        this.bigDataFilterColumn = bigDataFilterColumn;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public void setEditableExpression(String editableExpression) {
        this.editableExpression = editableExpression;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setHistoricize(int historicize) {
        this.historicize = historicize;
    }

    public void setHolidays(Holidays holidays) {
        this.holidays = holidays;
    }

    public void setMapPopup(MapPopup mapPopup) {
        this.mapPopup = mapPopup;
    }

    public void setMonitorable(boolean monitorable) {
        this.monitorable = monitorable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameI18n(Map<String, String> nameI18n) {
        this.nameI18n = nameI18n;
    }

    public void setNoErasableContent(boolean noErasableContent) {
        this.noErasableContent = noErasableContent;
    }

    public void setRecordDataAccessFilter(RecordDataAccessFilter recordDataAccessFilter) {
        this.recordDataAccessFilter = recordDataAccessFilter;
    }

    public void setRecordRoleAccessFilter(RecordRoleAccessFilter recordRoleAccessFilter) {
        this.recordRoleAccessFilter = recordRoleAccessFilter;
    }

    public void setRecordUserAccessFilter(RecordUserAccessFilter recordUserAccessFilter) {
        this.recordUserAccessFilter = recordUserAccessFilter;
    }

    public void setReferences(Map<String, Set<String>> references) {
        this.references = references;
    }

    public void setReplicationType(TableReplicationType replicationType) {
        this.replicationType = replicationType;
    }

    public void setSsoUserSynchronization(UserSynchronizationType ssoUserSynchronization) {
        this.ssoUserSynchronization = ssoUserSynchronization;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public void setTableMenus(TableMenus tableMenus) {
        this.tableMenus = tableMenus;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUpdateInfo(Map<String, Object> updateInfo) {
        this.updateInfo = updateInfo;
    }

    public void setValidationActions(List<RowValidationAction> validationActions) {
        this.validationActions = validationActions;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints the raw allowReplication field rather than the derived replication type, and
        // leaves out most other settings.
        return "Table{id='" + this.getId() + '\'' +
                ", name='" + this.name + '\'' +
                ", company='" + this.company + '\'' +
                ", appId='" + this.appId + '\'' +
                ", allowReplication='" + this.allowReplication + '\'' +
                ", columns=" + this.columns +
                ", noErasableContent='" + this.noErasableContent + '\'' +
                ", encrypt='" + this.encrypt + '\'' +
                '}';
    }

    /**
     * Two tables are equal only when this table has a non-null id equal to the other's id. With a
     * null id, a table is not even equal to itself. Subclass instances are also compared by id.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof Table) {
            if (this.getId() == null)
                return false;
            return this.getId().equals(((Table) other).getId());
        }
        return false;
    }

    /**
     * Returns an empty list at once for a null or empty collection, without touching columns.
     * Otherwise it collects each column whose type id the collection contains, so a null type id
     * matches only if the collection holds null.
     */
    public Collection<Column> getColumnsByDataType(Collection<String> dataTypeDefinitionIds) {
        Collection<Column> result = new ArrayList<Column>();
        if (dataTypeDefinitionIds != null && !dataTypeDefinitionIds.isEmpty()) {
            for (Column column : columns) {
                if (dataTypeDefinitionIds.contains(column.getDataTypeDefinitionId())) {
                    result.add(column);
                }
            }

        }
        return result;
    }
}
