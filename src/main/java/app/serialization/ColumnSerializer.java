/*
 * Writes a Column as a JSON object by hand: fixed scalar fields first, then settings and
 * translated names as nested objects, then on-set actions and custom styles as arrays. serialize
 * is the entry Jackson calls; it casts its argument to Column and delegates to writeColumn.
 */
package app.serialization;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Style;
import com.talrovik.ag.storage.api.entity.ValueSetAction;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class ColumnSerializer extends JsonSerializer {

    /**
     * Write column to json generator.
     */
    public void writeColumn(final Column column, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {
        // Fields written by hand bypass the mapper's NON_NULL inclusion, so a null string such as
        // a missing creator is written as JSON null rather than left out.
        jgen.writeStartObject();
        jgen.writeStringField("dataTypeDefinitionId", column.getDataTypeDefinitionId());
        jgen.writeStringField("name", column.getName());
        jgen.writeStringField("field", column.getField());
        jgen.writeStringField("id", column.getId());
        jgen.writeBooleanField("unique", column.isUnique());
        // required and visibility must be non-null here, since value() is called on them directly.
        jgen.writeStringField("required", column.getRequired().value());
        jgen.writeBooleanField("hidden", column.isHidden());
        jgen.writeStringField("visibility", column.getVisibility().value());
        jgen.writeStringField("creator", column.getCreator());

        // store settings map
        if (column.getSettings() != null) {
            // A null map leaves out the whole key while an empty map is written as an empty
            // object; entry values go through the generator's codec, so registered serializers
            // apply to them.
            final Map<String, Object> settings = column.getSettings();
            jgen.writeObjectFieldStart("settings");
            for (Map.Entry<String, Object> setting : settings.entrySet()) {
                jgen.writeObjectField(setting.getKey(), setting.getValue());
            }
            jgen.writeEndObject();
        }

        // store i18n map
        if (column.getNameI18n() != null) {
            final Map<String, String> i18n = column.getNameI18n();
            jgen.writeObjectFieldStart("nameI18n");
            for (Map.Entry<String, String> translation : i18n.entrySet()) {
                jgen.writeObjectField(translation.getKey(), translation.getValue());
            }
            jgen.writeEndObject();
        }

        // store list of on-set actions
        if (CollectionUtils.isNotEmpty(column.getOnSetActions())) {
            // Lists differ from maps: both a null and an empty list leave the key out.
            jgen.writeArrayFieldStart("onSetActions");
            for (ValueSetAction onSetAction : column.getOnSetActions()) {
                jgen.writeObject(onSetAction);
            }
            jgen.writeEndArray();
        }

        // store list of styles
        if (CollectionUtils.isNotEmpty(column.getCustomStyles())) {
            jgen.writeArrayFieldStart("customStyles");
            for (Style style : column.getCustomStyles()) {
                jgen.writeObject(style);
            }
            jgen.writeEndArray();
        }

        jgen.writeEndObject();
    }

    @Override
    public void serialize(final Object value, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {
        // Any value that is not a Column fails here with a ClassCastException.
        writeColumn((Column) value, jgen, provider);
    }

}
