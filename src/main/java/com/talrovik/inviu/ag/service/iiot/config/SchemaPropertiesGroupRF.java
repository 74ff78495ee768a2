package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

import app.columns.ColumnDefinitions;

/**
 * Defines a property group of the configuration schema.
 */
public class SchemaPropertiesGroupRF extends DataRecord {

    /**
     * Build a new instance of a configuration schema property group and load its data into record
     *
     * @param properties   remote record data
     */
    public SchemaPropertiesGroupRF(Map<String, Object> properties) {
        // All keys share the prefix "configurationSchemaPropertyGroup_".
        super(properties);
    }

    /**
     * @return name of the property group
     */
    public String getGroupName() {
        return super.getNonNullableString("configurationSchemaPropertyGroup_groupName");
    }

    /**
     * There is no default here: this uses the same non-nullable accessor as the group name.
     */
    public String getGroupType() {
        return super.getNonNullableString("configurationSchemaPropertyGroup_type");
    }

    /**
     * @return the JSON document with default values (in GUI context)
     */
    public String getJsonDefaultsDocument() {
        // Copied as the starting config when a SolutionPropertyGroup is linked to this group.
        return super.getNullableString("configurationSchemaPropertyGroup_defaultJsonConfig");
    }

    /**
     * @return the JSON table schema list
     */
    public String getJsonSchema() {
        return super.getNonNullableString("configurationSchemaPropertyGroup_jsonSchema");
    }

    protected void setConfigurationSchema(ConfigurationSchemaRF configurationSchema) {
        // The pointer's display text is the schema version number, not a name, and it is stored
        // under the "_version" key.
        super.nonNullPut("configurationSchemaPropertyGroup_version", ColumnDefinitions.idValueParam(configurationSchema.getId(), configurationSchema.getVersion()));
    }

    protected void setGroupName(String groupName) {
        super.nonNullPut("configurationSchemaPropertyGroup_groupName", groupName);
    }

    protected void setGroupPermissions(String groupPermissions) {
        // Permissions and resource document are written here but never read by this class.
        super.nonNullPut("configurationSchemaPropertyGroup_permissions", groupPermissions);
    }

    protected void setGroupType(String groupType) {
        super.nonNullPut("configurationSchemaPropertyGroup_type", groupType);
    }

    protected void setJsonDefaultsDocument(String jsonConfig) {
        super.nonNullPut("configurationSchemaPropertyGroup_defaultJsonConfig", jsonConfig);
    }

    protected void setJsonResourceDocument(String jsonResourceDocument) {
        super.nonNullPut("configurationSchemaPropertyGroup_jsonResourceDocument", jsonResourceDocument);
    }

    protected void setJsonSchema(String jsonSchema) {
        super.nonNullPut("configurationSchemaPropertyGroup_jsonSchema", jsonSchema);
    }
}
