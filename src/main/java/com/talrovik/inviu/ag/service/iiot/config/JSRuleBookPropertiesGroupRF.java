package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

import app.columns.ColumnDefinitions;

/**
 * Defines a property group of the configuration schema "ruleBook".
 */
public class JSRuleBookPropertiesGroupRF extends DataRecord {



    /**
     * Build a new instance of a rule book property group and load its data into record
     *
     * @param properties   remote record data
     */
    public JSRuleBookPropertiesGroupRF(Map<String, Object> properties) {
        // All keys of this record share the prefix "jsRuleBookSchemaPropertyGroup_".
        super(properties);
    }

    /**
     * @return name of ruleBook property group
     */
    public String getGroupName() {
        return super.getNonNullableString("jsRuleBookSchemaPropertyGroup_groupName");
    }

    /**
     * @return the JSON document with default values (in GUI context)
     */
    public String getJsonDefaultsDocument() {
        // Unlike the other getters, this one goes through getNullableString. The value is copied
        // as the starting config when a JSRulePropertyGroup is linked to this group.
        return super.getNullableString("jsRuleBookSchemaPropertyGroup_defaultJsonConfig");
    }

    /**
     * @return the JSON table schema list
     */
    public String getJsonSchema() {
        return super.getNonNullableString("jsRuleBookSchemaPropertyGroup_jsonSchema");
    }

    protected void setConfigurationSchema(JSRuleBookSchemaRF jsRuleBook) {
        // Points at the owning rule book, using the book name as display text.
        super.nonNullPut("jsRuleBookSchemaPropertyGroup_ruleBook", ColumnDefinitions.idValueParam(jsRuleBook.getId(), jsRuleBook.getBookName()));
    }

    protected void setGroupName(String groupName) {
        super.nonNullPut("jsRuleBookSchemaPropertyGroup_groupName", groupName);
    }

    protected void setGroupPermissions(String groupPermissions) {
        // Permissions, type and resource document are only written here; this class has no getters
        // for them.
        super.nonNullPut("jsRuleBookSchemaPropertyGroup_permissions", groupPermissions);
    }

    protected void setGroupType(String groupType) {
        super.nonNullPut("jsRuleBookSchemaPropertyGroup_type", groupType);
    }

    protected void setJsonDefaultsDocument(String jsonConfig) {
        super.nonNullPut("jsRuleBookSchemaPropertyGroup_defaultJsonConfig", jsonConfig);
    }

    protected void setJsonResourceDocument(String jsonResourceDocument) {
        super.nonNullPut("jsRuleBookSchemaPropertyGroup_jsonResourceDocument", jsonResourceDocument);
    }

    protected void setJsonSchema(String jsonSchema) {
        super.nonNullPut("jsRuleBookSchemaPropertyGroup_jsonSchema", jsonSchema);
    }
}
