package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

import app.columns.ColumnDefinitions;

/**
 * Connects a JS rule to a ruleBook properties group.
 */
public class JSRulePropertyGroup extends DataRecord {

    /**
     * Build a new instance of JS rule schema property group and load its data into record
     *
     * @param properties   remote record data
     */
    public JSRulePropertyGroup(Map<String, Object> properties) {
        super(properties);
    }

    /**
     * @return the requirement level of the property group
     */
    public String getInclusion() {
        // Holds the name() of a PropertyGroupInclusion constant, so PropertyGroupInclusion.valueOf
        // can turn it back into the enum.
        return super.getNonNullableString("jsRuleSchemaPropertyGroup_inclusion");
    }

    /**
     * @return JSON document with property in the group
     */
    public String getJsonDocument() {
        return super.getNullableString("jsRuleSchemaPropertyGroup_jsonConfig");
    }

    /**
     * @return the schema property GUI group for which inclusion settings defined
     */
    public Map<String, Object> getSchemaPropertyGroup() {
        // Reads the same key that setSchemaPropertiesGroup writes with idValueParam.
        return super.getAsMap("jsRuleSchemaPropertyGroup_group");
    }

    /**
     * @param inclusion  the requirement level of the property group
     */
    protected void setInclusion(PropertyGroupInclusion inclusion) {
        // A null inclusion throws NullPointerException at name().
        super.nonNullPut("jsRuleSchemaPropertyGroup_inclusion", inclusion.name());
    }

    /**
     * Link JS rule schema property group to a schema rule
     *
     * @param jsRuleVersion JS rule schema to which property group belongs
     */
    public void setModelConfiguration(JSRule jsRuleVersion) {
        // The display text is the rule description. For rules built by the JSRule constructor it
        // looks like "alarm -> rbk:main".
        super.nonNullPut("jsRuleSchemaPropertyGroup_schema",
                ColumnDefinitions.idValueParam(jsRuleVersion.getId(), jsRuleVersion.getDescription()));
    }

    /**
     * Set the property group that belongs to JS rule
     *
     * @param schemaPropertiesGroup the property group of the JS rule
     */
    protected void setSchemaPropertiesGroup(JSRuleBookPropertiesGroupRF schemaPropertiesGroup) {
        super.nonNullPut("jsRuleSchemaPropertyGroup_group",
                ColumnDefinitions.idValueParam(schemaPropertiesGroup.getId(), schemaPropertiesGroup.getGroupName()));
        // Seeds the rule's config with the group's defaults. Call this before writing a
        // rule-specific config, because a later call overwrites it.
        super.nonNullPut("jsRuleSchemaPropertyGroup_jsonConfig",
                schemaPropertiesGroup.getJsonDefaultsDocument());
    }
}
