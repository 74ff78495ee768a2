/*
 * Checks the static catalogue in ColumnDefinitions: the banking data type's definition, the
 * weekday numbering, and how updateSupportedMimeTypes swaps the supported MIME types. The zip and
 * JSON extensions survive every update. The second test leaves supportedMimeTypes empty, and since
 * that map is static, later code in the same JVM sees it empty.
 */
package app.columns;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import app.columns.definition.DataTypeDefinition;
import app.columns.definition.Field;
import app.columns.rules.BankingSetting;
import app.columns.rules.BaseSetting;

public class ColumnDefinitionsTest {

    @Test
    public void catalogueDescribesEachDataTypeWithItsFieldsAndSettings() {
        // Banking is defined as an array type, that is, a column that holds several bank entries.
        DataTypeDefinition banking = ColumnDefinitions.getDefinition("banking");
        assertTrue(banking.isArray());
        List<String> fields = new ArrayList<>();
        for (Object field : banking.getFields()) {
            // Appending "!" to required field names lets one list equality check both the names
            // and their required flags.
            fields.add(((Field) field).getName() + (((Field) field).isRequired() ? "!" : ""));
        }
        // iban and bic are required, bankName is optional, and the list order must match the
        // definition's order.
        assertEquals(asList("iban!", "bic!", "bankName"), fields);
        List<String> rules = new ArrayList<>();
        for (BaseSetting setting : banking.getReferenceSettings()) {
            rules.add(setting.getName());
        }
        // The reference settings are compared as an ordered list, so any reordering fails the
        // test.
        assertEquals(asList("ibanFormat", "bicFormat", "maxItems", "uniqueInside"), rules);
        // The first setting under the ibanFormat key is a BankingSetting, not a plain setting.
        assertTrue(banking.getSettingsByKey("ibanFormat").get(0) instanceof BankingSetting);

        Map<String, Integer> days = ColumnDefinitions.weekdayNumbers();
        assertEquals(Integer.valueOf(1), days.get("monday"));
        assertEquals(Integer.valueOf(7), days.get("sunday"));
        // Monday maps to 1 and Sunday to 7. Seven distinct values show that no two day names share
        // a number.
        assertEquals(7, days.values().stream().distinct().count());
    }

    @Test
    public void updateSupportedMimeTypesReplacesTheTypesButKeepsZipAndJson() {
        // The argument maps a MIME type to its file extensions. After the call, that type is the
        // only supported one.
        ColumnDefinitions.updateSupportedMimeTypes(Collections.singletonMap("application/pdf", asList("pdf")));
        assertEquals(Collections.singleton("application/pdf"), ColumnDefinitions.supportedMimeTypes.keySet());
        assertEquals(asList("zip"), ColumnDefinitions.mimeExtensions.get("application/zip"));
        assertEquals(asList("json"), ColumnDefinitions.mimeExtensions.get("text/json"));

        // An empty map removes every supported type, and pdf's extensions with it, while the zip
        // and JSON entries stay in mimeExtensions.
        ColumnDefinitions.updateSupportedMimeTypes(Collections.<String, List<String>>emptyMap());
        assertTrue(ColumnDefinitions.supportedMimeTypes.isEmpty());
        assertFalse(ColumnDefinitions.mimeExtensions.containsKey("application/pdf"));
        assertTrue(ColumnDefinitions.mimeExtensions.containsKey("application/zip"));
        assertTrue(ColumnDefinitions.mimeExtensions.containsKey("text/json"));
    }
}
