/*
 * Writes a NumericPresentation as a JSON object with intent, system and placement as their text
 * values and enumKeyValue as a nested object of key and resourceId. serialize casts its argument
 * and delegates to writeNumericPresentation.
 */
package app.serialization;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumericPresentation;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumericPresentationSerializer extends StdSerializer {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public NumericPresentationSerializer() {
        // The class given here is the handled type that lets the mapper register this serializer
        // without naming the class.
        super(NumericPresentation.class);
    }

    /**
     * Write NumericPresentation to json generator.
     */
    public void writeNumericPresentation(final NumericPresentation object, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {
        jgen.writeStartObject();
        // intent, system, placement and enumKeyValue must all be non-null, as each is dereferenced
        // directly.
        jgen.writeStringField("intent", object.getIntent().value());
        jgen.writeStringField("system", object.getSystem().value());
        jgen.writeStringField("placement", object.getPlacement().value());

        jgen.writeObjectFieldStart("enumKeyValue");
        jgen.writeObjectField("key", object.getEnumKeyValue().getKey());
        jgen.writeObjectField("resourceId", object.getEnumKeyValue().getResourceId());
        jgen.writeEndObject();

        jgen.writeEndObject();
    }

    @Override
    public void serialize(final Object value, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {
        writeNumericPresentation((NumericPresentation) value, jgen, provider);
    }

}
