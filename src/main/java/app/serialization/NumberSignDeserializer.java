/*
 * Turns the current JSON token's text into a NumberSign through NumberSign.fromValue; how unknown
 * text is handled is left to fromValue.
 */
package app.serialization;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumberSign;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class NumberSignDeserializer extends JsonDeserializer {
    @Override
    public NumberSign deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
        // For tokens without a scalar value, getValueAsString gives null.
        return NumberSign.fromValue(jp.getValueAsString());
    }
}
