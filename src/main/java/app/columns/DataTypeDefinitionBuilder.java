/*
 * Fills a DataTypeDefinition that is created up front with its required flag, type id and array
 * flag. Fields and settings are collected in lists by chained calls, and build puts both lists
 * into that definition. Every build call returns the same definition object.
 */
package app.columns;

import java.util.ArrayList;
import java.util.List;

import app.columns.definition.DataTypeDefinition;
import app.columns.definition.Field;
import app.columns.definition.Field.FieldType;
import app.columns.rules.BaseSetting;

/**
 * Builds a DataTypeDefinition: its fields and settings in the order they are added.
 */
class DataTypeDefinitionBuilder {

    private final DataTypeDefinition definition;

    private final List<Field> fields = new ArrayList<>();

    private final List<BaseSetting> settings = new ArrayList<>();

    /**
     * The definition is not an array type.
     */
    DataTypeDefinitionBuilder(boolean required, String typeId) {
        this(required, typeId, false);
    }

    DataTypeDefinitionBuilder(boolean required, String typeId, boolean array) {
        definition = new DataTypeDefinition(required);
        definition.setTypeId(typeId);
        definition.setArray(array);
    }

    /**
     * Same as field with required set to true.
     */
    DataTypeDefinitionBuilder requiredField(FieldType type, String name) {
        return field(type, name, true);
    }

    DataTypeDefinitionBuilder field(FieldType type, String name, boolean required) {
        fields.add(new Field(type, name, required));
        return this;
    }

    /**
     * Field.createSelect always makes the select field required.
     */
    DataTypeDefinitionBuilder selectField(String name, List<String> options) {
        fields.add(Field.createSelect(name, options));
        return this;
    }

    DataTypeDefinitionBuilder setting(BaseSetting setting) {
        settings.add(setting);
        return this;
    }

    /**
     * Fields and settings are set here, not as they are added, so they reach the definition only
     * through build.
     */
    DataTypeDefinition build() {
        definition.setFields(fields);
        definition.setSettings(settings);
        return definition;
    }
}
