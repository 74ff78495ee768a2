package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Table;

import storage.validation.ValidationRule;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.audit.AuditContext;

import exceptions.DependencyException;
import exceptions.EntryException;
import exceptions.SettingsException;

/**
 * Service interface for entry operations.
 * 
 */
public interface EntryService {

    /**
     * Add multiple entries.
     * 
     * @param table Table to which the entries will be added.
     * @param entries Entries to add.
     * @param user User for whom the entries are to be added.
     * @param validate True if values must be validated.
     * @param remidate Remidate flag.
     * @param failureRule Validation rule.
     * @param context Additional values for audit trail purpose.
     */
    void addEntries(Table table, List<Map<String, Object>> entries, AgUser user, boolean validate, boolean remidate,
            ValidationRule failureRule, AuditContext context) throws SettingsException, EntryException;

    /**
     * Add multiple entries with validation.
     *
     * @param table Table to which the entries will be added.
     * @param entries Entries to add.
     * @param user User for whom the entries are to be added.
     * @param replicate Replicate flag.
     * @param validationRule Validation rule.
     * @param referenceId Reference id.
     */
    void addEntriesValidate(Table table, List<Map<String, Object>> entries, AgUser user, boolean replicate,
            ValidationRule validationRule, Long referenceId) throws SettingsException, EntryException;

    /**
     * Adds entry to the storage.
     * 
     * @param table Table definition to which the entry will be added.
     * @param entry Entry to add.
     * @param user User whom the entry will be added.
     * @param context Additional values for audit trail purpose.
     * @see AgUser
     */
    void addEntry(Table table, Map<String, Object> entry, AgUser user, AuditContext context)
            throws SettingsException, EntryException;

    /**
     * Adds entry to the storage.
     * 
     * @param table Table definition to which the entry will be added.
     * @param entry Entry to add.
     * @param user User whom the entry will be added.
     * @param replicate Replicate flag.
     * @param context Additional values for audit trail purpose.
     * @see AgUser
     */
    void addEntry(Table table, Map<String, Object> entry, AgUser user, boolean replicate, AuditContext context)
            throws SettingsException, EntryException;

    /**
     * Adds entry to the storage.
     * 
     * @param tableId Id of the table to add entry.
     * @param entry Entry to add.
     * @param user User whom the entry will be added.
     * @param context Additional values for audit trail purpose.
     * @see AgUser
     */
    void addEntry(String tableId, Map<String, Object> entry, AgUser user, AuditContext context)
            throws SettingsException, EntryException, DependencyException;

    /**
     * Adds entry to the storage with validation.
     * 
     * @param table Table definition to which the entry will be added.
     * @param entry Entry to add.
     * @param user User whom the entry will be added.
     * @param replicate Replicate flag.
     * @param validationRule Validation rule.
     * @param referenceId Reference id.
     * @see AgUser
     */
    void addEntryValidate(Table table, Map<String, Object> entry, AgUser user, boolean replicate,
            ValidationRule validationRule, Long referenceId) throws SettingsException, EntryException;

    /**
     * Get entry by Id.
     * 
     * @param id Id of the entry.
     * @return Entry data.
     */
    Map<String, Object> getEntryById(String id);

    /**
     * Get entry by Id.
     *
     * @param id Id of the entry.
     * @param table Table meta data of the entry.
     * @return Entry data.
     */
    Map<String, Object> getEntryById(String id, Table table);

    /**
     * Get entries by their Ids.
     * 
     * @param ids Ids of entries.
     * @return List of entries.
     */
    List<Map<String, Object>> getEntriesByIds(Collection<String> ids);

    /**
     * Get entries by their Ids.
     *
     * @param ids Ids of entries.
     * @param table Table meta data of entries.
     * @return List of entries.
     */
    List<Map<String, Object>> getEntriesByIds(Collection<String> ids, Table table);

    /**
     * Load dependencies of the given entries.
     *
     * @param table Table meta data of the entries.
     * @param entries Entries to process.
     */
    void loadDependencies(Table table, List<Map<String, Object>> entries);

    /**
     * Update entry. Entry Id must be supplied in passed values map of
     * <code>entry</code>.
     * 
     * @param table Table meta data to which entry belongs to.
     * @param entry Entry values to persist.
     * @param context Additional values for audit trail purpose.
     * @return Whether update was successful.
     */
    boolean updateEntry(Table table, Map<String, Object> entry, AuditContext context)
            throws SettingsException, EntryException;

    /**
     * Update entry. Entry Id must be supplied in passed values map of
     * <code>entry</code>.
     * 
     * @param table Table meta data to which entry belongs to.
     * @param entry Entry values to persist.
     * @param validate True to validate the entry.
     * @param context Additional values for audit trail purpose.
     * @return Whether update was successful.
     */
    boolean updateEntry(Table table, Map<String, Object> entry, boolean validate, AuditContext context)
            throws SettingsException, EntryException;

    /**
     * Update entry. Entry Id must be supplied in passed values map of
     * <code>entry</code>.
     *
     * @param table Table meta data to which entry belongs to.
     * @param entry Entry values to persist.
     * @param validate True to validate the entry.
     * @param request True if the update comes from a request.
     * @param lockedFields Fields that were locked for this update.
     * @param context Additional values for audit trail purpose.
     * @return Whether update was successful.
     */
    boolean updateEntry(Table table, Map<String, Object> entry, boolean validate, boolean request,
            Set<String> lockedFields, AuditContext context) throws SettingsException, EntryException;

    /**
     * Update entry. Entry Id must be supplied in passed values map of
     * <code>entry</code>.
     *
     * @param table Table meta data to which entry belongs to.
     * @param entry Entry values to persist.
     * @param validate True to validate the entry.
     * @param request True if the update comes from a request.
     * @param context Additional values for audit trail purpose.
     * @return Whether update was successful.
     */
    boolean updateEntry(Table table, Map<String, Object> entry, boolean validate, boolean request,
            AuditContext context) throws SettingsException, EntryException;

    /**
     * Update entry values. Entry Id must be supplied in passed values map of
     * <code>entry</code>.
     * 
     * @param table Table meta data to which entry belongs to.
     * @param entry Entry values to persist.
     * @param validate True to validate the entry.
     * @param request True if the update comes from a request.
     * @param updateAll True to update all fields, otherwise update only given
     *            fields.
     * @param lockedFields Fields that were locked for this update.
     * @param context Additional values for audit trail purpose.
     * @return Whether update was successful.
     */
    boolean updateEntry(Table table, Map<String, Object> entry, boolean validate, boolean request, boolean updateAll,
            Set<String> lockedFields, AuditContext context) throws SettingsException, EntryException;

    /**
     * Update entry with <code>entry</code> data. Entry Id must be supplied in
     * passed values map of <code>entry</code>.
     * 
     * @param entry The data to update the values with.
     * @param context Additional values for audit trail purpose.
     * @return Whether update was successful.
     */
    boolean updateEntry(Map<String, Object> entry, AuditContext context)
            throws SettingsException, EntryException, DependencyException;

    /**
     * Update entry with validation.
     * 
     * @param table Table meta data to which entry belongs to.
     * @param entry Entry values to persist.
     * @param replicate Replicate flag.
     * @param validationRule Validation rule.
     */
    void updateEntryValidate(Table table, Map<String, Object> entry, boolean replicate, ValidationRule validationRule)
            throws SettingsException, EntryException;

    /**
     * Update entry values.
     *
     * @param values The values to update.
     * @param context Additional values for audit trail purpose.
     */
    @Deprecated
    void updateEntryValues(Map<String, Object> values, AuditContext context)
            throws SettingsException, EntryException, DependencyException;

    /**
     * Get ids of entries that refer to entry.
     *
     * @param entryId Id of the referred entry.
     * @return Ids of entries that refer to entry with <code>entryId</code>.
     */
    Set<String> getReferredToIds(String entryId);
}
