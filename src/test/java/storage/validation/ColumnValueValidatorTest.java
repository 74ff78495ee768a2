/*
 * Tests the value rules of ColumnValueValidator on one-column tables: text length and pattern,
 * number bounds, decimal places and signs, date bounds, e-mail, IBAN and BIC, SMTP port choice,
 * and a missing required value. The check helper puts a single value into an entry of a table
 * named "Orders" and turns a SettingsException into its error code, so each assertion reads as
 * null for a pass or the code of the refusal.
 */
package storage.validation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import exceptions.SettingsException;
import exceptions.SettingsException.ErrorCode;

public class ColumnValueValidatorTest {

    /**
     * Midnight UTC at the start of 10 January 2024, in epoch milliseconds.
     */
    private static final long JAN_10_2024 = 1704844800000L;

    /**
     * Takes alternating keys and values, e.g. settings("len", 5) gives {len=5}; an odd count runs
     * past the array and throws.
     */
    private static Map<String, Object> settings(Object... pairs) {
        Map<String, Object> settings = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            settings.put((String) pairs[i], pairs[i + 1]);
        }
        return settings;
    }

    /**
     * Same shape as settings; used for the map values of list and map column types.
     */
    private static Map<String, Object> item(Object... pairs) {
        return settings(pairs);
    }

    /** Validates an entry of one column; gives the error code, or null when the value passes. */
    private static ErrorCode check(String type, Map<String, Object> settings, Object value) {
        // The column's key is "value", the same key the entry uses below for the value.
        Column column = new Column("Value", "value", type, settings);
        Table table = new Table();
        table.setName("Orders");
        table.setColumns(asList(column));
        Map<String, Object> entry = new HashMap<>();
        entry.put("value", value);
        try {
            ColumnValueValidator.validateEntry(entry, table, table.getColumns());
            return null;
        } catch (SettingsException e) {
            return e.getType();
        }
    }

    @Test
    public void textKeepsToItsLengthAndPattern() {
        // "ABC" is within 5 characters and matches three capitals; "ABCDEF" is 6 characters long,
        // and "AB1" has a digit where the pattern wants a letter.
        assertNull(check("text", settings("len", 5, "pattern", "[A-Z]{3}"), "ABC"));
        assertEquals(ErrorCode.ENTRY_COLUMN_VALUE_INVALID, check("text", settings("len", 5), "ABCDEF"));
        assertEquals(ErrorCode.ENTRY_COLUMN_VALUE_INVALID, check("text", settings("pattern", "[A-Z]{3}"), "AB1"));
    }

    @Test
    public void numberKeepsToItsBoundsDecimalPlacesAndSigns() {
        Map<String, Object> rules = settings("minValue", -10, "maxValue", 100, "decimalPlaces", 2);
        // 12.5 is within -10..100 with one decimal; 100.5 is above the maximum, -11 is below the
        // minimum, and 1.234 has three decimals where two are allowed.
        assertNull(check("number", rules, "12.5"));
        assertEquals(ErrorCode.ENTRY_COLUMN_VALUE_INVALID, check("number", rules, "100.5"));
        assertEquals(ErrorCode.ENTRY_COLUMN_VALUE_INVALID, check("number", rules, "-11"));
        assertEquals(ErrorCode.ENTRY_COLUMN_VALUE_INVALID, check("number", rules, "1.234"));
        // Only zero and positive signs are allowed, so 0 passes and -0.5 is refused.
        Map<String, Object> notNegative = settings("numberSigns", asList("equalToZero", "greaterThanZero"));
        assertNull(check("number", notNegative, "0"));
        assertEquals(ErrorCode.ENTRY_COLUMN_VALUE_INVALID, check("number", notNegative, "-0.5"));
    }

    @Test
    public void aNumberInExponentFormKeepsToItsDecimalPlaces() {
        // 1.5E+3 is 1500, which has no decimal places, so it passes the two-place limit.
        assertNull(check("number", settings("decimalPlaces", 2), "1.5E+3"));
    }

    @Test
    public void dateKeepsToItsBounds() {
        // The allowed range is 10 to 11 January. The 10th, the lower bound itself, passes; 9
        // January and 12 January are refused.
        Map<String, Object> rules = settings("minDate", JAN_10_2024, "maxDate", JAN_10_2024 + 86400000L);
        assertNull(check("date", rules, JAN_10_2024));
        assertEquals(ErrorCode.ENTRY_COLUMN_VALUE_INVALID, check("date", rules, JAN_10_2024 - 86400000L));
        assertEquals(ErrorCode.ENTRY_COLUMN_VALUE_INVALID, check("date", rules, JAN_10_2024 + 2 * 86400000L));
    }

    @Test
    public void emailIsCheckedWithoutAnySetting() {
        // An e-mail value is a list of name and address items, and it is checked with no settings;
        // the doubled "@" is refused.
        assertNull(check("email", settings(), asList(item("name", "Ann", "email", "ann@example.org"))));
        assertEquals(ErrorCode.ENTRY_COLUMN_VALUE_INVALID, check("email", settings(), asList(item("email", "ann@@example.org"))));
    }

    @Test
    public void bankingChecksIbanAndBic() {
        // The first IBAN is valid. Changing its last digit from 0 to 1 breaks the mod-97 check,
        // and "COBADE" has 6 characters where a BIC needs 8 or 11.
        assertNull(check("banking", settings(), asList(item("iban", "DE89 3704 0044 0532 0130 00", "bic", "COBADEFFXXX"))));
        assertEquals(ErrorCode.ENTRY_COLUMN_VALUE_INVALID,
                check("banking", settings(), asList(item("iban", "DE89 3704 0044 0532 0130 01", "bic", "COBADEFFXXX"))));
        assertEquals(ErrorCode.ENTRY_COLUMN_VALUE_INVALID,
                check("banking", settings(), asList(item("iban", "DE89 3704 0044 0532 0130 00", "bic", "COBADE"))));
    }

    @Test
    public void smtpPortMustBeOneOfTheListedPorts() {
        // The value is a host and port map; "port587" matches the column's portFormat while
        // "port99" does not.
        assertNull(check("smtpConnector", settings("portFormat", "port587"), item("host", "mail.example.org", "port", "port587")));
        assertEquals(ErrorCode.ENTRY_COLUMN_VALUE_INVALID,
                check("smtpConnector", settings("portFormat", "port587"), item("host", "mail.example.org", "port", "port99")));
    }

    @Test
    public void requiredColumnWithoutValueIsReported() {
        Column column = new Column("Name", "name", "text", settings());
        column.setRequired(true);
        Table table = new Table();
        table.setColumns(asList(column));
        try {
            ColumnValueValidator.validateEntry(new HashMap<>(), table, table.getColumns());
            // An AssertionError is not a SettingsException, so it is not caught below and fails
            // the test.
            throw new AssertionError("a missing required value must be reported");
        } catch (SettingsException e) {
            assertEquals(ErrorCode.ENTRY_COLUMN_VALUE_MISSED, e.getType());
            // The details name the missing column by its key, "name".
            assertEquals("name", e.getDetails().get("column"));
        }
    }
}
