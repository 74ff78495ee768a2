/*
 * Reads a TableMenuItem by looking at its "type" property and binding the whole tree to the
 * matching subclass for functionMenu, exportMenu or importMenu.
 */
package app.serialization;

import com.talrovik.ag.storage.api.entity.ExportTableMenuItem;
import com.talrovik.ag.storage.api.entity.FunctionTableMenuItem;
import com.talrovik.ag.storage.api.entity.ImportTableMenuItem;
import com.talrovik.ag.storage.api.entity.TableMenuItem;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class TableMenuItemDeserializer extends StdDeserializer<TableMenuItem> {
    /**
     * A plain mapper shared by all instances, with no custom module registered, so subclasses bind
     * by Jackson's default rules.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    protected TableMenuItemDeserializer() {
        super(TableMenuItem.class);
    }

    @Override
    public TableMenuItem deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
        final JsonNode node = p.getCodec().readTree(p);
        // A tree without "type" fails here with a NullPointerException; a non-text type is read
        // through asText.
        final String subtype = node.get("type").asText();
        if ("functionMenu".equals(subtype)) {
            return mapper.treeToValue(node, FunctionTableMenuItem.class);
        }
        if ("exportMenu".equals(subtype)) {
            return mapper.treeToValue(node, ExportTableMenuItem.class);
        }
        if ("importMenu".equals(subtype)) {
            return mapper.treeToValue(node, ImportTableMenuItem.class);
        }
        // Any other subtype, including an empty one, is rejected with a RuntimeException naming
        // it.
        throw new RuntimeException("Cannot interpret subtype '" + subtype + "' of TableMenuItem !");
    }
}
