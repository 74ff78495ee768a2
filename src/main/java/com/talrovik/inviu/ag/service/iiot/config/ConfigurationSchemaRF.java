package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

/**
 * Defines the format of a wrapping data set for all the information necessary for IoT gateway solutions.
 * <p>
 *     This is just a representation of a configuration schema version.
 * </p>
 */
public class ConfigurationSchemaRF extends DataRecord {

    /**
     * Build a new  instance of IoT configuration schema
     *
     * @param properties Data pairs
     */
    public ConfigurationSchemaRF(Map<String, Object> properties) {
        // The map holds the record's column values under keys prefixed "configurationSchema_".
        super(properties);
    }

    /**
     * @return The version of the configuration schema
     */
    public Integer getVersion(){
        // This is the value that Solution and SchemaPropertiesGroupRF use as display text when
        // they point at this schema.
        return super.getAsInteger("configurationSchema_version");
    }

    /**
     * @param excelDocumentName internal usage only
     */
    protected void setExcelDocumentName(String excelDocumentName) {
        super.nonNullPut("configurationSchema_excelDocumentName", excelDocumentName);
    }

    /**
     * @param resourcesSchema internal usage only
     */
    protected void setResourcesSchema(String resourcesSchema) {
        super.nonNullPut("configurationSchema_resourcesSchema", resourcesSchema);
    }

    /**
     * @param translationKeys internal usage only
     */
    protected void setTranslationKeys(String translationKeys) {
        super.nonNullPut("configurationSchema_translationKeys", translationKeys);
    }

    /**
     * @param version internal usage only
     */
    protected void setVersion(int version) {
        // The int is boxed to Integer here, so getVersion reads back the same number.
        super.nonNullPut("configurationSchema_version", version);
    }
}
