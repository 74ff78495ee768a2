package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

import app.columns.ColumnDefinitions;

/**
 * Applies one configuration property group to a solution.
 */
public class SolutionPropertyGroup extends DataRecord {

    /**
     * Build a new instance of IoT solution property group and load its data into record
     *
     * @param properties   remote record data
     */
    public SolutionPropertyGroup(Map<String, Object> properties) {
        super(properties);
    }

    /**
     * @return the requirement level of the property group
     */
    public String getInclusion() {
        // Holds the name() of a PropertyGroupInclusion constant.
        return super.getNonNullableString("solutionSchemaPropertyGroup_inclusion");
    }

    /**
     * @return JSON document with property group
     */
    public String getJsonDocument() {
        return super.getNullableString("solutionSchemaPropertyGroup_jsonConfig");
    }

    /**
     * @return the solution property GUI group for which inclusion settings defined
     */
    public Map<String, Object> getSchemaPropertyGroup() {
        // Reads the pointer that setSchemaPropertiesGroup writes.
        return super.getAsMap("solutionSchemaPropertyGroup_group");
    }

    /**
     * @param inclusion the requirement level of the property group
     */
    protected void setInclusion(PropertyGroupInclusion inclusion) {
        // A null inclusion throws NullPointerException at name().
        super.nonNullPut("solutionSchemaPropertyGroup_inclusion", inclusion.name());
    }

    public void setModelConfiguration(Solution instanceVersion) {
        // Points at the owning solution, using the solution name as display text.
        super.nonNullPut("solutionSchemaPropertyGroup_schema", ColumnDefinitions.idValueParam(instanceVersion.getId(),instanceVersion.getSolutionName()));
    }

    /**
     * Link solution property group to a schema property group
     *
     * @param schemaPropertiesGroup solution schema group
     */
    protected void setSchemaPropertiesGroup(SchemaPropertiesGroupRF schemaPropertiesGroup) {
        super.nonNullPut("solutionSchemaPropertyGroup_group", ColumnDefinitions.idValueParam(schemaPropertiesGroup.getId(), schemaPropertiesGroup.getGroupName()));
        // Seeds the solution's config with the schema group's defaults. A later call replaces any
        // config written since.
        super.nonNullPut("solutionSchemaPropertyGroup_jsonConfig", schemaPropertiesGroup.getJsonDefaultsDocument());
    }
}
