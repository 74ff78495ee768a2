/*
 * Adds, reads and updates table entries, which are plain maps from column field to value plus the
 * "_id" and "$tableId" keys. Every write ends in addEntries or the seven-argument updateEntry, and
 * the shorter overloads only fill in defaults. Both of these optionally run the private validate,
 * then hand the entry to the FileService, rebuild its reference lists through the EntryStore and
 * persist it. The methods ending in Validate run validate alone and store nothing. Reads go
 * straight to the EntryStore; the variants that take a Table also rebuild reference lists through
 * loadDependencies.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import app.audit.AuditContext;
import checks.ModificationTracker;
import checks.RecordChecker;
import exceptions.DependencyException;
import exceptions.EntryException;
import exceptions.MissingEntryException;
import exceptions.SettingsException;
import exceptions.TableNotFoundException;
import messages.LocalizedMessage;
import storage.service.EntryStore;
import storage.service.TableStore;
import storage.service.ValidationService;
import storage.validation.ColumnValueValidator;
import storage.validation.ValidationResult;
import storage.validation.ValidationRule;

/**
 * Implementation of EntryService over an EntryStore. Values are checked through
 * ColumnValueValidator, then through the ValidationService and the RecordChecker; new files go
 * through the FileService.
 */
public class EntryServiceImpl implements EntryService {

    /**
     * Every read and write goes through this store, including the reference-list rebuild that runs
     * before each save.
     */
    private final EntryStore entryStore;
    /**
     * Receives each entry with its id before the entry is persisted; on add the id comes from the
     * entry's own "_id" value, which may be null.
     */
    private final FileService fileService;
    /**
     * Used only by requireTable to turn a table id into a Table.
     */
    private final TableStore tableStore;
    private final ValidationService validationService;
    /**
     * Its answer is compared with Boolean.FALSE, so only an explicit false rejects an entry; true
     * or null let it through.
     */
    private final RecordChecker recordChecker;
    private final ModificationTracker modificationTracker;

    public EntryServiceImpl(EntryStore entryStore, FileService fileService, TableStore tableStore,
            ValidationService validationService, RecordChecker recordChecker,
            ModificationTracker modificationTracker) {
        this.entryStore = entryStore;
        this.fileService = fileService;
        this.tableStore = tableStore;
        this.validationService = validationService;
        this.recordChecker = recordChecker;
        this.modificationTracker = modificationTracker;
    }

    /**
     * Checks one entry; the validator converts number strings and drops empty optional values in
     * place.
     */
    private void validate(Table table, Map<String, Object> entry, ValidationRule rule) throws SettingsException {
        // The null check comes first because every later step reads the table's columns or id.
        if (table == null) {
            throw new IllegalArgumentException("table is null");
        }
        // This step runs before the rule checks so they see the converted values. The caller's map
        // is changed even when a later check throws.
        ColumnValueValidator.validateEntry(entry, table, table.getColumns());
        // One result object is passed to the check of every column.
        ValidationResult result = new ValidationResult();
        for (Column column : table.getColumns()) {
            // Columns are checked in table order, and the first failing column throws a
            // SettingsException naming the table id and the field, so later columns are not
            // checked.
            if (!validationService.isValidField(table, column.getField(), column, result, rule)) {
                throw new SettingsException(SettingsException.ErrorCode.ENTRY_COLUMN_VALUE_INVALID,
                        new LocalizedMessage("Invalid value. Table: {0}, column: {1}", table.getId(), column.getField()),
                        Pair.of("column", column.getField()), Pair.of("tableId", table.getId()));
            }
        }
        // The record-level check runs only after all columns have passed.
        if (Boolean.FALSE.equals(recordChecker.check(table.getId(), table, entry))) {
            throw new EntryException("entry rejected for table " + table.getId());
        }
    }

    /**
     * An explicit context always wins. Without one, a context is built from the user's name and id
     * with its other two arguments null. With neither a context nor a user, null is returned.
     */
    private AuditContext auditOf(AgUser user, AuditContext context) {
        if (context != null || user == null) {
            return context;
        }
        return new AuditContext(null, user.getUserName(), user.getUserId(), null);
    }

    /**
     * A null id skips the lookup. A null id and an unknown id both end in TableNotFoundException;
     * the message shows "null" in the first case.
     */
    private Table requireTable(String tableId) {
        Table table = tableId == null ? null : tableStore.getTableById(tableId);
        if (table == null) {
            throw new TableNotFoundException("table with id=" + tableId + " doesn't exist");
        }
        return table;
    }

    @Override
    public void addEntries(Table table, List<Map<String, Object>> entries, AgUser user, boolean validate,
            boolean remidate, ValidationRule failureRule, AuditContext context) throws SettingsException, EntryException {
        if (table == null) {
            throw new IllegalArgumentException("table is null");
        }
        // Each entry is stamped with "$tableId", so that updateEntry(Map) can later find its table
        // from the stored entry. If an entry fails validation, the method throws after the earlier
        // entries were already handed to the FileService but before anything reaches the entry
        // store.
        for (Map<String, Object> entry : entries) {
            entry.put("$tableId", table.getId());
            if (validate) {
                validate(table, entry, failureRule);
            }
            fileService.saveFiles((String) entry.get("_id"), entry, table);
        }
        // Reference lists are built once for the whole batch, and then all entries are saved in
        // one call with the resolved audit context.
        entryStore.addReferenceLists(table, entries);
        entryStore.saveEntries(entries, auditOf(user, context));
    }

    /**
     * Only validates: the entries themselves are stored by the create requests that follow.
     */
    @Override
    public void addEntriesValidate(Table table, List<Map<String, Object>> entries, AgUser user, boolean replicate,
            ValidationRule validationRule, Long referenceId) throws SettingsException, EntryException {
        // The loop stops at the first invalid entry. Unlike addEntries, nothing is stamped with
        // "$tableId" here.
        for (Map<String, Object> entry : entries) {
            validate(table, entry, validationRule);
        }
    }

    @Override
    public void addEntry(Table table, Map<String, Object> entry, AgUser user, AuditContext context)
            throws SettingsException, EntryException {
        // Defaults replicate to false.
        addEntry(table, entry, user, false, context);
    }

    @Override
    public void addEntry(Table table, Map<String, Object> entry, AgUser user, boolean replicate,
            AuditContext context) throws SettingsException, EntryException {
        // The single entry is wrapped in a new list so it takes the batch path, always validated
        // against a fresh default ValidationRule.
        List<Map<String, Object>> entries = new ArrayList<>();
        entries.add(entry);
        addEntries(table, entries, user, true, replicate, new ValidationRule(), context);
    }

    @Override
    public void addEntry(String tableId, Map<String, Object> entry, AgUser user, AuditContext context)
            throws SettingsException, EntryException, DependencyException {
        addEntry(requireTable(tableId), entry, user, context);
    }

    /**
     * Only validates: the entry itself is stored by the create request that follows.
     */
    @Override
    public void addEntryValidate(Table table, Map<String, Object> entry, AgUser user, boolean replicate,
            ValidationRule validationRule, Long referenceId) throws SettingsException, EntryException {
        validate(table, entry, validationRule);
    }

    @Override
    public Map<String, Object> getEntryById(String id) {
        return entryStore.getEntryById(id);
    }

    @Override
    public Map<String, Object> getEntryById(String id, Table table) {
        // A missing entry is returned as null, and a null table gives the stored entry without
        // rebuilt reference lists.
        Map<String, Object> entry = getEntryById(id);
        if (entry != null && table != null) {
            loadDependencies(table, Collections.singletonList(entry));
        }
        return entry;
    }

    @Override
    public List<Map<String, Object>> getEntriesByIds(Collection<String> ids) {
        return entryStore.loadEntries(ids);
    }

    @Override
    public List<Map<String, Object>> getEntriesByIds(Collection<String> ids, Table table) {
        // The loaded entries are enriched in place, so the returned list holds the same maps that
        // loadDependencies changed.
        List<Map<String, Object>> entries = getEntriesByIds(ids);
        if (table != null) {
            loadDependencies(table, entries);
        }
        return entries;
    }

    /**
     * Rebuilds the entries' reference, lookup and attachment lists from their values.
     */
    @Override
    public void loadDependencies(Table table, List<Map<String, Object>> entries) {
        // This is the same store call that addEntries and updateEntry make before saving.
        entryStore.addReferenceLists(table, entries);
    }

    @Override
    public boolean updateEntry(Table table, Map<String, Object> entry, AuditContext context)
            throws SettingsException, EntryException {
        // Validation is on and request is off.
        return updateEntry(table, entry, true, context);
    }

    @Override
    public boolean updateEntry(Table table, Map<String, Object> entry, boolean validate, AuditContext context)
            throws SettingsException, EntryException {
        return updateEntry(table, entry, validate, false, context);
    }

    @Override
    public boolean updateEntry(Table table, Map<String, Object> entry, boolean validate, boolean request,
            Set<String> lockedFields, AuditContext context) throws SettingsException, EntryException {
        // Columns that were not sent keep their stored values here, because updateAll is false.
        return updateEntry(table, entry, validate, request, false, lockedFields, context);
    }

    @Override
    public boolean updateEntry(Table table, Map<String, Object> entry, boolean validate, boolean request,
            AuditContext context) throws SettingsException, EntryException {
        // No field is locked.
        return updateEntry(table, entry, validate, request, false, null, context);
    }

    /**
     * The stored entry is merged with the sent values: with updateAll the table's columns that were
     * not sent are cleared, otherwise they keep their stored values. Locked fields keep their stored
     * values. Gives false when the store reports the entry as failed.
     */
    @Override
    public boolean updateEntry(Table table, Map<String, Object> entry, boolean validate, boolean request,
            boolean updateAll, Set<String> lockedFields, AuditContext context) throws SettingsException, EntryException {
        if (table == null) {
            throw new IllegalArgumentException("table is null");
        }
        // The sent "_id" selects the stored entry. A missing id and an unknown id both throw
        // MissingEntryException.
        String id = (String) entry.get("_id");
        Map<String, Object> stored = id == null ? null : entryStore.getEntryById(id);
        if (stored == null) {
            throw new MissingEntryException("missing entry " + id);
        }
        // The stored entry is copied, so the map from the store is not modified. LinkedHashMap
        // keeps the stored key order and adds new keys at the end.
        Map<String, Object> merged = new LinkedHashMap<>(stored);
        // Unlocked column fields are removed before the sent values are applied, so only sent
        // columns survive. Example: stored a=1, b=2, c=3 with c locked, sent {_id, a=9} gives a=9,
        // c=3 and no b. Keys that are not columns, such as "$tableId", are never removed.
        if (updateAll) {
            for (Column column : table.getColumns()) {
                if (lockedFields == null || !lockedFields.contains(column.getField())) {
                    merged.remove(column.getField());
                }
            }
        }
        // A sent value for a locked key is dropped without error. A null lockedFields set locks
        // nothing.
        for (Map.Entry<String, Object> value : entry.entrySet()) {
            if (lockedFields == null || !lockedFields.contains(value.getKey())) {
                merged.put(value.getKey(), value.getValue());
            }
        }
        // The merged map is validated, not only the sent values, so unchanged stored values are
        // checked again under a default rule.
        if (validate) {
            validate(table, merged, new ValidationRule());
        }
        fileService.saveFiles(id, merged, table);
        entryStore.addReferenceLists(table, Collections.singletonList(merged));
        // No separate save follows. The store's answer for the merged entry and context is
        // returned as is.
        return entryStore.hasNoErrors(merged, context, true);
    }

    @Override
    public boolean updateEntry(Map<String, Object> entry, AuditContext context)
            throws SettingsException, EntryException, DependencyException {
        // The table comes from the sent "$tableId", or else from the stored entry's "$tableId".
        // With neither, requireTable throws. The update then runs with validation on and updateAll
        // off.
        Object tableId = entry.get("$tableId");
        if (tableId == null && entry.get("_id") != null) {
            Map<String, Object> stored = entryStore.getEntryById((String) entry.get("_id"));
            tableId = stored != null ? stored.get("$tableId") : null;
        }
        return updateEntry(requireTable((String) tableId), entry, context);
    }

    /**
     * Only validates: the change itself is stored by the update request that follows.
     */
    @Override
    public void updateEntryValidate(Table table, Map<String, Object> entry, boolean replicate,
            ValidationRule validationRule) throws SettingsException, EntryException {
        validate(table, entry, validationRule);
    }

    @Override
    @Deprecated
    public void updateEntryValues(Map<String, Object> values, AuditContext context)
            throws SettingsException, EntryException, DependencyException {
        // Delegates to updateEntry(Map) with the same table resolution.
        updateEntry(values, context);
    }

    @Override
    public Set<String> getReferredToIds(String entryId) {
        return entryStore.getReferredToIds(entryId);
    }
}
