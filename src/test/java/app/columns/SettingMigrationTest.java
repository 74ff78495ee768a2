/*
 * Checks whether a column setting accepts a change from an old value to a new one when a table's
 * configuration is migrated. setting fetches the FieldSetting for a data type and setting name
 * from ColumnDefinitions. migrate builds a "value" column and an "orders" table, runs that
 * setting's validate on a SettingMigrationCheck, and turns any thrown SettingsException into its
 * error code.
 */
package app.columns;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate.SettingMigrationCheck;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import app.columns.rules.FieldSetting;
import exceptions.SettingsException;
import exceptions.SettingsException.ErrorCode;

public class SettingMigrationTest {

    /**
     * Takes the first setting registered under the key. A key with no settings would fail on
     * get(0).
     */
    private static FieldSetting setting(String type, String name) {
        return (FieldSetting) ColumnDefinitions.getDefinition(type).getSettingsByKey(name).get(0);
    }

    /** Runs the migration check of one setting; gives the error code, or null when the change is allowed. */
    private static ErrorCode migrate(String type, String name, Object from, Object to, boolean emptyTable) {
        Column column = new Column("Value", "value", type, new HashMap<String, Object>());
        Table table = new Table();
        table.setId("orders");
        try {
            // The same column is passed as both the old and the new column; only the setting
            // values from and to differ. emptyTable says whether the table holds rows.
            setting(type, name).validate(new SettingMigrationCheck(false, name, column, column, from, to, table, emptyTable));
            return null;
        } catch (SettingsException e) {
            return e.getType();
        }
    }

    @Test
    public void maxLengthMayNotDecreaseOnANonEmptyTable() {
        // Lowering len from 10 to 5 is refused on a table with rows. Raising it is allowed, and so
        // is lowering it on an empty table.
        assertEquals(ErrorCode.DECREASE_SETTINGS_IN_NON_EMPTY_TABLE, migrate("text", "len", 10, 5, false));
        assertEquals(null, migrate("text", "len", 5, 10, false));
        assertEquals(null, migrate("text", "len", 10, 5, true));
    }

    @Test
    public void unchangeableSettingRefusesAnyChange() {
        Map<String, Object> orders = Collections.<String, Object>singletonMap("category", "orders");
        Map<String, Object> customers = Collections.<String, Object>singletonMap("category", "customers");
        // Changing a pointer's referenced category is refused even on an empty table. An equal
        // copy of the same map counts as no change, even with rows.
        assertEquals(ErrorCode.COLUMN_SETTING_UNMODIFIED, migrate("pointer", "reference", orders, customers, true));
        assertEquals(null, migrate("pointer", "reference", orders, new HashMap<>(orders), false));
        // Adding a uniqueInside list where there was none is reported as a decrease on a table
        // with rows.
        assertEquals(ErrorCode.DECREASE_SETTINGS_IN_NON_EMPTY_TABLE,
                migrate("text", "uniqueInside", null, asList(customers), false));
    }
}
