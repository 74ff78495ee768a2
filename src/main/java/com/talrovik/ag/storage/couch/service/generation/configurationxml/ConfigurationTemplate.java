/*
 * Holds a configuration in template form: table templates, filters, plugin templates, proxies,
 * hidden-view options and app references. It also checks that configuration against another
 * configuration or against stored tables. generateMigrationErrors pairs this configuration's table
 * templates with another configuration's by name and gathers the errors each table reports, and
 * verifyMigration throws the first of them. verifySchema compares each replicated table template
 * with the stored table of the same name. Before the comparison it populates the template's column
 * pointer settings through a name-to-id map, and afterwards it populates them again through an
 * id-to-name map.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import messages.LocalizedMessage;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.talrovik.ag.storage.couch.service.generation.TablesGeneratorUtil;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.RefTableType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.PurgeFilterType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.ReplicationFilterType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.BasePluginType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import schema.PointerResolver;
import schema.SchemaContext;

import options.ViewOptions;

import refs.AppRefs;

import exceptions.SettingsException;

public class ConfigurationTemplate {

    private List<TableTemplate> tableTemplates = new ArrayList<>();
    private boolean generatedFromConfigurationXml;
    private List<ReplicationFilterType> replicationFilters = new ArrayList<>();
    private List<PurgeFilterType> purgeFilters = new ArrayList<>();
    private List<BasePluginType> pluginTemplates = new ArrayList<>();
    private ProxiesType proxies;
    /**
     * Starts as a default ViewOptions, so getHiddenState returns non-null until a setter replaces
     * it.
     */
    private ViewOptions hiddenState = new ViewOptions(); // default
    private AppRefs appRefs;

    /**
     * Iterates the other configuration's tables, not this one's, so a table present only here
     * produces no error. Matching is a linear scan by exact name, and the first match wins.
     */
    public List<SettingsException> generateMigrationErrors(
            ConfigurationTemplate otherConfiguration) {
        List<SettingsException> migrationErrors = new ArrayList<>();

        List<TableTemplate> otherTableTemplates = otherConfiguration.getTableTemplates();
        List<TableTemplate> tableTemplates = getTableTemplates();

        for (TableTemplate otherTableTemplate : otherTableTemplates) {

            TableTemplate actualTableTemplate = null;
            for (TableTemplate temp : tableTemplates) {
                if (otherTableTemplate.getName().equals(temp.getName())) {
                    actualTableTemplate = temp;
                    break;
                }
            }

            // A name with no match here asks the other template for its missing-table error; a
            // match delegates the comparison to the matched template here.
            if (actualTableTemplate == null) {
                SettingsException settingsException = otherTableTemplate.generateMissingTableMigrationError();
                // A null result means the missing table is not reported, so nothing is added.
                if (settingsException != null) {
                    migrationErrors.add(settingsException);
                }
            } else {
                List<SettingsException> settingsExceptions = actualTableTemplate.generateMigrationErrors(otherTableTemplate);
                migrationErrors.addAll(settingsExceptions);
            }
        }

        return migrationErrors;
    }

    public AppRefs getAppRefs() {
        return appRefs;
    }

    public ViewOptions getHiddenState() {
        return hiddenState;
    }

    public List<BasePluginType> getPluginTemplates() {
        return pluginTemplates;
    }

    public ProxiesType getProxies() {
        return proxies;
    }

    public List<PurgeFilterType> getPurgeFilters() {
        return purgeFilters;
    }

    public List<ReplicationFilterType> getReplicationFilters() {
        return replicationFilters;
    }

    public List<TableTemplate> getTableTemplates() {
        return tableTemplates;
    }

    public boolean isGeneratedFromConfigurationXml() {
        return generatedFromConfigurationXml;
    }

    public void setAppRefs(AppRefs appRefs) {
        this.appRefs = appRefs;
    }

    public void setGeneratedFromConfigurationXml(boolean generatedFromConfigurationXml) {
        this.generatedFromConfigurationXml = generatedFromConfigurationXml;
    }

    public void setHiddenState(ViewOptions hiddenState) {
        this.hiddenState = hiddenState;
    }

    public void setPluginTemplates(List<BasePluginType> pluginTemplates) {
        this.pluginTemplates = pluginTemplates;
    }

    public void setProxies(ProxiesType proxies) {
        this.proxies = proxies;
    }

    public void setPurgeFilters(List<PurgeFilterType> purgeFilters) {
        this.purgeFilters = purgeFilters;
    }

    public void setReplicationFilters(List<ReplicationFilterType> replicationFilters) {
        this.replicationFilters = replicationFilters;
    }

    public void setTableTemplates(List<TableTemplate> tableTemplates) {
        this.tableTemplates = tableTemplates;
    }

    /**
     * Only the first collected error is thrown and the rest are discarded, so each call reports at
     * most one problem.
     */
    public void verifyMigration(ConfigurationTemplate otherConfiguration)
            throws SettingsException {
        List<SettingsException> migrationErrors = generateMigrationErrors(otherConfiguration);
        if (!migrationErrors.isEmpty()) {
            throw migrationErrors.get(0);
        }

    }

    /**
     * Verify if new configuration structures are compatible with the tables in storage
     * 
     * @param storageTables
     *            tables from storage
     * @param context
     *            not used
     * @param onLauncherSide
     *            whether the check runs on launcher side
     * @return list of errors
     */
    public List<SettingsException> verifySchema(List<Table> storageTables, SchemaContext context, boolean onLauncherSide) {
        // Both maps hold names in the RefTableType.APPLICATION reference form, so lookups must use
        // that form too. If two stored tables share a name, the last one's id wins.
        Map<String, String> tableIdsByNames = new HashMap();
        Map<String, String> tableNamesByIds = new HashMap();

        for (Table table : storageTables) {
            tableIdsByNames.put(RefTableType.APPLICATION.formatTableToReference(table.getName()), table.getId());
            tableNamesByIds.put(table.getId(), RefTableType.APPLICATION.formatTableToReference(table.getName()));
        }
        List<SettingsException> errors = new ArrayList<>();

        List<TableTemplate> tableTemplates = getTableTemplates();
        for (TableTemplate template : tableTemplates) {
            // Templates with replication type NONE are skipped, so they produce no error even when
            // no stored table exists.
            if (template.getReplicationType() == TableReplicationType.NONE) {
                continue;
            }

            Table table = null;
            // Stored tables are matched by the plain template name, while the maps above use the
            // formatted reference form.
            for (Table temp : storageTables) {
                if (template.getName().equals(temp.getName())) {
                    table = temp;
                    break;
                }
            }
            // A missing table adds an INCOMPATIBLE_APPLICATION_VERSION error. The launcher-side
            // suffix fills {1} only when onLauncherSide is true, and otherwise {1} is an empty
            // string.
            if (table == null) {
                errors.add(new SettingsException(SettingsException.ErrorCode.INCOMPATIBLE_APPLICATION_VERSION,
                        new LocalizedMessage("Table {0} does not exist {1}", template.getName(),
                                onLauncherSide ? " on launcher side" : "")));
            } else {
                // A mutable holder is used because the anonymous resolver can capture only
                // effectively final locals. It lets only the first unresolved reference throw, and
                // any later unresolved reference returns null.
                AtomicBoolean systemTablesInitialized = new AtomicBoolean(false);
                // Pointer references on the template's columns are resolved through the name-to-id
                // map, so the template can be compared with the stored table's ids.
                TablesGeneratorUtil.populatePointerSettings(template.getColumns(), new PointerResolver<String, String>() {

                    @Override
                    public String apply(String tableId) {
                        String referenceId = tableIdsByNames.get(tableId);
                        // This throw happens before the try block below, so the id-to-name
                        // population in the finally block does not run when it propagates.
                        if (referenceId == null && systemTablesInitialized.get() == false) {
                            systemTablesInitialized.set(true);
                            // the first unresolved reference fails
                            throw new NullPointerException();
                        }
                        return referenceId;
                    }
                });

                // The finally block repopulates the pointer settings through the id-to-name map
                // even if template.verifySchema throws.
                try {
                    errors.addAll(template.verifySchema(table));
                } finally {
                    TablesGeneratorUtil.populatePointerSettings(template.getColumns(), new PointerResolver<String, String>() {

                        @Override
                        public String apply(String tableId) {
                            // An id missing from the map resolves to null.
                            return tableNamesByIds.get(tableId);
                        }
                    });
                }
            }
        }

        return errors;
    }
}
