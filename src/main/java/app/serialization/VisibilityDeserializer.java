/*
 * Turns the current JSON token's text into a Column.Visibility through its fromValue method.
 */
package app.serialization;

import com.talrovik.ag.storage.api.entity.Column;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class VisibilityDeserializer extends JsonDeserializer {

    @Override
    public Column.Visibility deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
        // Any scalar token is read as its text; non-scalar tokens give null.
        return Column.Visibility.fromValue(jp.getValueAsString());
    }
}
