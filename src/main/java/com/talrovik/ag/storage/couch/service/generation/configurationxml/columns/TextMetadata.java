/*
 * Holds a JSON schema string read from XML and supplies it as a compound field setting. valueFor
 * answers by field name: for "schema" it first checks that the text parses as JSON, then returns
 * the raw string. equals and hashCode depend only on the schema string.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import messages.LocalizedMessage;

import app.columns.definition.Field;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.commons.collections4.ComparatorUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import exceptions.SettingsException;

@Root(strict = false)
public class TextMetadata implements CompoundFieldSettings {

    public static final String SCHEMA = "schema";

    /**
     * Shared by all instances; it is used only to try parsing the schema, and the parsed tree is
     * discarded.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Element(name = SCHEMA, required = false)
    protected String schema;

    /**
     * Any IOException from Jackson's parse, including malformed JSON, becomes a SettingsException
     * with code INVALID_JSON_SCHEMA and the message "Invalid Schema".
     */
    private void validateSchema() throws SettingsException {
        try {
            mapper.readTree(getSchema());
        } catch (IOException ex) {
            LocalizedMessage msg = new LocalizedMessage("Invalid Schema", null);
            throw new SettingsException(SettingsException.ErrorCode.INVALID_JSON_SCHEMA, msg);
        }
    }

    /**
     * Two null schemas are equal and a null schema never equals a non-null one. Any exception from
     * the natural-order comparison makes the result false.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TextMetadata)) {
            return false;
        }
        final TextMetadata other = (TextMetadata) o;
        if (this.schema == null || other.schema == null) {
            return this.schema == other.schema;
        }
        try {
            return ComparatorUtils.NATURAL_COMPARATOR.compare(this.schema, other.schema) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public String getSchema() {
        return schema;
    }

    @Override
    public int hashCode() {
        String schema = this.schema;
        // A null schema hashes to 31 * 31 = 961, and any other schema to (hash + 1) * 31 * 31.
        // Equal strings give equal results, matching equals.
        return (schema != null ? (schema.hashCode() + 1) * 31 : 31) * 31;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    @Override
    public boolean validatePresetValue(Object presetValue, Field field2) {
        // Every preset value is accepted, whatever the field.
        return true;
    }

    @Override
    public Object valueFor(Field field2) throws SettingsException {
        String fieldName = field2.getName();
        // Only the field name "schema" is recognised; any other name is logged as a warning and
        // yields null.
        switch (fieldName) {
            case SCHEMA:
                // Validation runs before the value is returned, so an unparsable schema raises
                // SettingsException instead of reaching the caller.
                this.validateSchema();
                return this.getSchema();
            default:
                logger.warn("No exact match for field with name {}", fieldName);
                return null;
        }
    }
}
