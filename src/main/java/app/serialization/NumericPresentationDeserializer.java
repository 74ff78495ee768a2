/*
 * Reads a NumericPresentation by passing the JSON tree through a Map and back to text, then
 * binding that text with a fresh default ObjectMapper.
 */
package app.serialization;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumericPresentation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class NumericPresentationDeserializer extends JsonDeserializer {
    @Override
    public NumericPresentation deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
        JsonNode mapToDeserialize = jp.getCodec().readTree(jp);
        // A plain mapper has none of this module's handlers, so binding NumericPresentation here
        // does not call this deserializer again.
        ObjectMapper om = new ObjectMapper();

        Map<String, Object> resourceMap = om.convertValue(mapToDeserialize, new TypeReference<Map<String, Object>>() {
        });
        String resources;
        NumericPresentation numericPresentation = null;
        try {
            resources = om.writeValueAsString(resourceMap);
            numericPresentation = om.readValue(resources, NumericPresentation.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Failed to deserialize NumericPresentation", e);
        }

        return numericPresentation;
    }
}
