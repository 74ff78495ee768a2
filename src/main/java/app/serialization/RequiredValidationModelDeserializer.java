/*
 * Turns the current JSON token's text into a Column.RequiredValidationModel through its fromValue
 * method.
 */
package app.serialization;

import com.talrovik.ag.storage.api.entity.Column;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class RequiredValidationModelDeserializer extends JsonDeserializer {
    @Override
    public Column.RequiredValidationModel deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
        // The token is read as text whatever its JSON type; non-scalar tokens give null.
        return Column.RequiredValidationModel.fromValue(jp.getValueAsString());
    }
}
