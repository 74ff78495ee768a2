/*
 * Describes one table of an application configuration and compares it with another table
 * definition to produce compatibility errors. generateMigrationErrors matches the columns of
 * another TableTemplate to this one by field name. verifySchema matches this template's columns to
 * a stored Table. Both compare data type, required and unique flags, and pass each reference
 * setting of the column's data type to FieldSetting.validate inside a SettingMigrationCheck.
 * Failures are collected as INCOMPATIBLE_APPLICATION_VERSION SettingsException values rather than
 * thrown, except in verifyMigration, which throws the first one; the other members are plain
 * property accessors.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import checks.RuntimeCheck;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.talrovik.ag.storage.couch.service.generation.TablesGeneratorUtil;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.TableAuditType;

import app.columns.definition.DataTypeDefinition;

import app.columns.ColumnDefinitions;

import exceptions.SettingsException;
import exceptions.SettingsException.ErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messages.LocalizedMessage;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.tuple.Pair;

import app.columns.rules.FieldSetting;

public class TableTemplate
{
    /**
     * A SettingsException that also carries the SettingMigrationCheck that led to it, so a handler
     * can see which columns and setting values were compared.
     */
    public static class AgSettingsValidationException extends SettingsException
    {

        private static final long serialVersionUID = 1L;

        private SettingMigrationCheck _settingCheck;

        /**
         * Copies only the type and details of the given exception into the new one; the given
         * exception itself is not kept as a cause.
         */
        public AgSettingsValidationException(final SettingsException ex, final SettingMigrationCheck settingCheck)
        {
            super(ex.getType(), ex.getExceptionDetails());
            _settingCheck = settingCheck;
        }

        public SettingMigrationCheck getSettingCheck()
        {
            return _settingCheck;
        }
    }

    /**
     * Immutable holder of one setting comparison, handed to FieldSetting.validate. In verifySchema
     * the "from" side is the stored column and the "to" side is this template's column; in
     * generateMigrationErrors the "from" side is the argument's column and the "to" side is this
     * template's column.
     */
    public static class SettingMigrationCheck
    {
        /**
         * Taken from the setting in generateMigrationErrors and always true in verifySchema.
         */
        public final boolean _checkBothDirections;
        public final String _settingName;
        public final Column _columnFrom;
        public final Column _columnTo;
        public final Object _settingFrom;
        public final Object _settingTo;
        /**
         * In generateMigrationErrors this is a freshly constructed Table; in verifySchema it is
         * the stored table being checked.
         */
        public final Table _table;
        /**
         * Both callers in this class pass false.
         */
        public final boolean _emptyTable;

        public SettingMigrationCheck(boolean checkBothDirections, String settingName, Column columnFrom, Column columnTo,
                Object settingFrom, Object settingTo, Table table, boolean emptyTable)
        {
            _checkBothDirections = checkBothDirections;
            _settingName = settingName;
            _columnFrom = columnFrom;
            _columnTo = columnTo;
            _settingFrom = settingFrom;
            _settingTo = settingTo;
            _table = table;
            _emptyTable = emptyTable;
        }
    }

    /**
     * The table name.
     */
    private String name;

    /**
     * Starts as an empty map so that getNameI18n does not return null unless a caller sets null.
     */
    private Map<String, String> nameI18n = new HashMap<>();

    /**
     * If true, then table is hidden
     */
    private boolean hidden;

    private boolean bigData;

    private String bigDataFilterColumn;

    /**
     * Indicates that table contents should be encrypted.
     */
    private boolean encrypt;

    /**
     * Columns of the table.
     */
    private List<Column> columns = new ArrayList<>();

    /**
     * Records audit type.
     */
    private TableAuditType audit;

    private RecordDataAccessFilterType recordDataAccessFilter;

    private RecordRoleAccessFilterType recordRoleAccessFilter;

    private RecordUserAccessFilterType recordUserAccessFilter;

    /**
     * Defaults to -1 when setHistoricize is never called.
     */
    private int historicize = -1;

    private MapPopupType mapPopup;

    /**
     * Table menus.
     */
    private TableMenusType tableMenus;

    /**
     * The list of ACLs which are allowed vs. prohibited keys.
     */
    private AllowedAccess allowedAcls;

    private UserSynchronizationType ssoUserSynchronization;

    private TableReplicationType replicationType;

    private boolean noErasableContent;

    private boolean monitorable = false;

    /**
     * For each column of newTable, looks up the column with the same field in this template and
     * compares the two. The result is empty when every check passes. Errors come first in
     * newTable's column order, followed by errors for required columns that only this template
     * has.
     */
    public List<SettingsException> generateMigrationErrors(TableTemplate newTable)
    {
        RuntimeCheck.run();
        List<SettingsException> errors = new ArrayList<>();
        // Matching is by field name only, so the matching column's position in each list does not
        // matter.
        for (Column column : newTable.getColumns())
        {
            // column exists
            Column myColumn = getColumnByFieldName(column.getField());
            // A missing counterpart ends the checks for that column, because there is nothing to
            // compare.
            if (myColumn == null)
            {
                errors.add(new SettingsException(ErrorCode.INCOMPATIBLE_APPLICATION_VERSION, new LocalizedMessage(
                        "Column {0} does not exist in table {1} in new version of application", column.getField(), getName())));
                continue;
            }

            // column datatype
            if (myColumn != null && !column.getDataTypeDefinitionId().equals(myColumn.getDataTypeDefinitionId()))
            {
                errors.add(new SettingsException(
                        ErrorCode.INCOMPATIBLE_APPLICATION_VERSION,
                        new LocalizedMessage("Incorrect datatype of column {0} in table {1} in new version of application", column
                                .getField(), getName())));
                continue;
            }

            // column required
            if ((myColumn != null) && (column.isRequired() != myColumn.isRequired()))
            {
                errors.add(new SettingsException(ErrorCode.INCOMPATIBLE_APPLICATION_VERSION, new LocalizedMessage(
                        "Incorrect required value of column {0} in table {1} in new version of application",
                        column.getField(), getName())));
            }

            // column unique
            if ((myColumn != null) && (column.isUnique() != myColumn.isUnique()))
            {
                errors.add(new SettingsException(ErrorCode.INCOMPATIBLE_APPLICATION_VERSION, new LocalizedMessage(
                        "Incorrect unique value of column {0} in table {1} in new version of application",
                        column.getField(), getName())));
            }

            // ListUtils.isEqualList compares element by element in order. For example, keys [a, b]
            // against [b, a] give an error, and two null lists count as equal.
            if ((myColumn != null) && !ListUtils.isEqualList(column.getUniqueKeys(), myColumn.getUniqueKeys()))
            {
                errors.add(new SettingsException(ErrorCode.INCOMPATIBLE_APPLICATION_VERSION, new LocalizedMessage(
                        "Incorrect unique keys value of column {0} in table {1} in new version of application", column
                                .getField(), getName())));
            }

            // column settings
            if (myColumn != null)
            {
                // Settings are looked up by name in each column's map; an absent name yields null,
                // and null is passed on to validate.
                Map<String, Object> originalSettings = column.getSettings();
                Map<String, Object> newVersionSettings = myColumn.getSettings();
                // Only the reference settings of the data type are compared; other entries in the
                // settings maps are ignored.
                for (FieldSetting setting : ColumnDefinitions.getDefinition(column.getDataTypeDefinitionId())
                        .getReferenceSettings())
                {

                    // validate current settings
                    String settingName = setting.getName();
                    Object settingValue = originalSettings.get(settingName);
                    Object newSettingValue = newVersionSettings.get(settingName);
                    // Builds the check with the setting's own checkBothDirections flag, an empty
                    // Table and emptyTable set to false.
                    SettingMigrationCheck check = new SettingMigrationCheck(
                            setting.isCheckBothDirections(),
                            settingName,
                            column,
                            myColumn,
                            settingValue,
                            newSettingValue,
                            new Table(),
                            false);
                    try
                    {
                        setting.validate(check);
                    }
                    catch (SettingsException settingsEx)
                    {
                        // The message of the validation exception is discarded and replaced with a
                        // generic one naming the setting, column and table.
                        errors.add(new SettingsException(ErrorCode.INCOMPATIBLE_APPLICATION_VERSION, new LocalizedMessage(
                                "Incorrect setting {0} of column {1} in table {2} in new version of application",
                                settingName, column.getField(), getName())));
                    }
                }
            }
        }

        // check that there is a new not null columsn
        for (Column column : getColumns())
        {
            // Columns of this template that are missing from newTable are reported only when they
            // are required; an optional column that only this template has produces no error.
            Column myColumn = newTable.getColumnByFieldName(column.getField());
            if (myColumn == null && column.isRequired())
            {
                errors.add(new SettingsException(ErrorCode.INCOMPATIBLE_APPLICATION_VERSION, new LocalizedMessage(
                        "It is not possible to add new required column {0} in table {1} in new version of application",
                        column.getField(), getName())));
            }
        }
        return errors;
    }

    /**
     * Builds the error but does not throw it; the caller decides whether to throw or collect it.
     * The message names this template's table.
     */
    public SettingsException generateMissingTableMigrationError()
    {
        RuntimeCheck.run();
        return new SettingsException(ErrorCode.INCOMPATIBLE_APPLICATION_VERSION, new LocalizedMessage(
                "Table {0} does not exist in new version of application", getName()));
    }

    public AllowedAccess getAllowedAcls()
    {
        return allowedAcls;
    }

    public TableAuditType getAudit()
    {
        return audit;
    }

    public String getBigDataFilterColumn()
    {
        return bigDataFilterColumn;
    }

    /**
     * Returns column with given field name and data type definition id. {@code null} is returned is no such column was found.
     * @param fieldName name of a field.
     * @param dataTypeDefinitionId data type definition id.
     * @return column instance or {@code null}.
     */
    public Column getColumnByFieldAndDataType(String fieldName, String dataTypeDefinitionId)
    {
        // Returns null both when no column has the field and when the column found has a different
        // data type. A null dataTypeDefinitionId throws NullPointerException when a column is
        // found.
        Column myColumn = getColumnByFieldName(fieldName);
        if (myColumn == null || !dataTypeDefinitionId.equals(myColumn.getDataTypeDefinitionId()))
        {
            return null;
        }
        else
        {
            return myColumn;
        }
    }

    /**
     * Linear scan that returns the first column whose field equals fieldName, so with duplicate
     * fields the later ones are never found. A null fieldName returns null, but a column with a
     * null field throws NullPointerException as soon as the scan reaches it.
     */
    public Column getColumnByFieldName(String fieldName)
    {
        for (Column column : columns)
        {
            if (column.getField().equals(fieldName))
            {
                return column;
            }
        }
        return null;
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this template.
     */
    public List<Column> getColumns()
    {
        return columns;
    }

    /**
     * @return the historicize
     */
    public int getHistoricize()
    {
        return historicize;
    }

    public MapPopupType getMapPopup()
    {
        return mapPopup;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return the nameI18n
     */
    public Map<String, String> getNameI18n()
    {
        return nameI18n;
    }

    public RecordDataAccessFilterType getRecordDataAccessFilter()
    {
        return recordDataAccessFilter;
    }

    public RecordRoleAccessFilterType getRecordRoleAccessFilter()
    {
        return recordRoleAccessFilter;
    }

    public RecordUserAccessFilterType getRecordUserAccessFilter()
    {
        return recordUserAccessFilter;
    }

    /**
     * @return the replicationType
     */
    public TableReplicationType getReplicationType()
    {
        return replicationType;
    }

    public UserSynchronizationType getSsoUserSynchronization()
    {
        return ssoUserSynchronization;
    }

    public TableMenusType getTableMenus()
    {
        return tableMenus;
    }

    public boolean isBigData()
    {
        return bigData;
    }

    public boolean isEncrypt()
    {
        return encrypt;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    /**
     * @return the monitorable
     */
    public boolean isMonitorable()
    {
        return monitorable;
    }

    public boolean isNoErasableContent()
    {
        return noErasableContent;
    }

    public void setAllowedAcls(AllowedAccess allowedAcls)
    {
        this.allowedAcls = allowedAcls;
    }

    public void setAudit(TableAuditType audit)
    {
        this.audit = audit;
    }

    public void setBigData(boolean enabled)
    {
        this.bigData = enabled;
    }

    public void setBigDataFilterColumn(String bigDataFilterColumn)
    {
        this.bigDataFilterColumn = bigDataFilterColumn;
    }

    /**
     * Keeps the caller's list reference; later changes to that list show up in getColumns and in
     * the lookups.
     */
    public void setColumns(List<Column> columns)
    {
        this.columns = columns;
    }

    public void setEncrypt(boolean encrypt)
    {
        this.encrypt = encrypt;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    /**
     * @param historicize the historicize to set
     */
    public void setHistoricize(int historicize)
    {
        this.historicize = historicize;
    }

    public void setMapPopup(MapPopupType mapPopup)
    {
        this.mapPopup = mapPopup;
    }

    /**
     * @param monitorable the monitorable to set
     */
    public void setMonitorable(boolean monitorable)
    {
        this.monitorable = monitorable;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @param nameI18n the nameI18n to set
     */
    public void setNameI18n(Map<String, String> nameI18n)
    {
        this.nameI18n = nameI18n;
    }

    public void setNoErasableContent(boolean noErasableContent)
    {
        this.noErasableContent = noErasableContent;
    }

    public void setRecordDataAccessFilter(RecordDataAccessFilterType recordDataAccessFilter)
    {
        this.recordDataAccessFilter = recordDataAccessFilter;
    }

    public void setRecordRoleAccessFilter(RecordRoleAccessFilterType recordRoleAccessFilter)
    {
        this.recordRoleAccessFilter = recordRoleAccessFilter;
    }

    public void setRecordUserAccessFilter(RecordUserAccessFilterType recordUserAccessFilter)
    {
        this.recordUserAccessFilter = recordUserAccessFilter;
    }

    /**
     * @param replicationType the replicationType to set
     */
    public void setReplicationType(TableReplicationType replicationType)
    {
        this.replicationType = replicationType;
    }

    public void setSsoUserSynchronization(UserSynchronizationType ssoUserSynchronization)
    {
        this.ssoUserSynchronization = ssoUserSynchronization;
    }

    public void setTableMenus(TableMenusType tableMenus)
    {
        this.tableMenus = tableMenus;
    }

    /**
     * Runs the full comparison and throws only the first collected error. Given the error order,
     * this is the first problem found among newTable's columns, or a missing required column when
     * those columns are all fine.
     */
    public void verifyMigration(TableTemplate newTable) throws SettingsException
    {
        List<SettingsException> errors = generateMigrationErrors(newTable);
        if (!errors.isEmpty())
        {
            // The remaining errors are dropped; call generateMigrationErrors directly to get all
            // of them.
            throw errors.get(0);
        }
    }

    /**
     * Checks that a stored table matches this template, which is treated as the expected
     * definition. Errors carry Pair details with tableId, tableName and columnField, so callers
     * can act on them without parsing the message; the final check for extra required columns adds
     * no such details.
     */
    public List<SettingsException> verifySchema(Table stored)
    {
        // table columns check
        List<SettingsException> errors = new ArrayList<>();
        // Unlike generateMigrationErrors, unique keys are not compared here.
        for (Column column : getColumns())
        {
            Column storedColumn = stored.getColumnByFieldName(column.getField());

            // column exists in database
            if (storedColumn == null)
            {
                errors.add(new SettingsException(ErrorCode.INCOMPATIBLE_APPLICATION_VERSION, new LocalizedMessage(
                        "Column ''{0}'' does not exist in table ''{1}''", column.getField(), getName()), Pair.of(
                        "tableId", stored.getId()), Pair.of("tableName", getName()), Pair.of(
                        "columnField", column.getField()), Pair.of("required", column.isRequired())));
                // Moves on to the next column, because none of the later checks can run without a
                // stored counterpart.
                continue;
            }

            // column datatype
            if (!storedColumn.getDataTypeDefinitionId().equals(column.getDataTypeDefinitionId()))
            {
                // Reports both the stored and the expected data type. Skipping the rest of the
                // checks keeps the settings loop safe, because the definition below is read from
                // the stored column's data type, which from here on equals the template's.
                errors.add(new SettingsException(
                        ErrorCode.INCOMPATIBLE_APPLICATION_VERSION,
                        new LocalizedMessage("Incorrect datatype of column ''{0}'' in table ''{1}''. Stored: ''{2}'', expected: ''{3}''",
                                column.getField(),
                                getName(),
                                storedColumn.getDataTypeDefinitionId(),
                                column.getDataTypeDefinitionId()),
                        Pair.of("tableId", stored.getId()),
                        Pair.of("tableName", getName()),
                        Pair.of("columnField", column.getField()),
                        Pair.of("required", column.isRequired()),
                        Pair.of("unique", column.isUnique())));
                // Reaching the checks below means both columns exist and share a data type;
                // required and unique mismatches are then reported independently.
                continue;
            }

            // column required
            if (storedColumn.isRequired() != column.isRequired())
            {
                errors.add(new SettingsException(ErrorCode.INCOMPATIBLE_APPLICATION_VERSION, new LocalizedMessage(
                        "Incorrect required value of column ''{0}'' in table ''{1}''. Stored: ''{2}'', expected: ''{3}''", column
                                .getField(), getName(), storedColumn.isRequired(), column.isRequired()), Pair
                        .of("tableId", stored.getId()), Pair.of("tableName", getName()), Pair
                        .of("columnField", column.getField()), Pair.of("expected", column.isRequired())));
            }

            // column unique
            if (storedColumn.isUnique() != column.isUnique())
            {
                errors.add(new SettingsException(ErrorCode.INCOMPATIBLE_APPLICATION_VERSION, new LocalizedMessage(
                        "Incorrect unique value of column ''{0}'' in table ''{1}''. Stored: ''{2}'', expected: ''{3}''", column
                                .getField(), getName(), storedColumn.isUnique(), column.isUnique()), Pair
                        .of("tableId", stored.getId()), Pair.of("tableName", getName()), Pair
                        .of("columnField", column.getField()), Pair.of("expected", column.isUnique())));
            }

            // column settings
            DataTypeDefinition definition = ColumnDefinitions.getDefinition(storedColumn.getDataTypeDefinitionId());
            // Reference settings that TablesGeneratorUtil.ignoreSettingValue marks for this
            // definition are never compared.
            for (FieldSetting setting : definition.getReferenceSettings())
            {
                if (TablesGeneratorUtil.ignoreSettingValue(definition, setting))
                {
                    continue;
                }
                String settingName = setting.getName();
                Object settingValue = column.getSettings().get(settingName);
                Object storedSettingValue = storedColumn.getSettings().get(settingName);
                try
                {
                    // Always checks both directions, passes the stored column and value as the
                    // "from" side and this template's as the "to" side, and gives the stored table
                    // to the check.
                    SettingMigrationCheck check = new SettingMigrationCheck(
                            true,
                            settingName,
                            storedColumn,
                            column,
                            storedSettingValue,
                            settingValue,
                            stored,
                            false);
                    setting.validate(check);
                }
                catch (SettingsException settingsEx)
                {
                    // Unlike generateMigrationErrors, the error records both the stored and the
                    // expected setting value, in the message and as Pair details.
                    errors.add(new SettingsException(ErrorCode.INCOMPATIBLE_APPLICATION_VERSION, new LocalizedMessage(
                            "Incorrect value of setting ''{0}'' in column ''{1}'' of table ''{2}''. Stored value: ''{3}'', expected value: ''{4}''",
                            settingName, column.getField(), getName(), storedSettingValue, settingValue), Pair
                            .of("tableId", stored.getId()), Pair.of("tableName", getName()), Pair
                            .of("columnField", column.getField()), Pair.of("expectedSettingValue", settingValue), Pair
                            .of("storedSettingValue", storedSettingValue)));
                }
            }

        }

        // check that there is a new not null columsn
        for (Column column : stored.getColumns())
        {
            // A stored column that this template lacks is reported only when it is required. Extra
            // optional columns in storage are accepted, so a stored table may hold more columns
            // than the template defines.
            Column myColumn = getColumnByFieldName(column.getField());
            if (myColumn == null && column.isRequired())
            {
                errors.add(new SettingsException(ErrorCode.INCOMPATIBLE_APPLICATION_VERSION, new LocalizedMessage(
                        "Required column ''{0}'' in table ''{1}'' is not supported by application", column.getField(),
                        getName())));
            }
        }

        return errors;
    }
}
