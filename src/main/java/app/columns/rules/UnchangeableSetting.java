/*
 * Blocks changes to a setting's value, comparing maps so that entries holding null do not count.
 * isValid accepts every column value; the rule lives in checkChange. Depending on checkEmptyTable,
 * checkChange forbids any change outright or forbids it only while the table holds data. The
 * constructor wraps the single field with parameter name _root and passes a null parameter name.
 */
package app.columns.rules;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import app.columns.definition.Field;
import exceptions.SettingsException;
import messages.LocalizedMessage;

public class UnchangeableSetting extends FieldSetting {

    /**
     * When true, empty tables may change the value freely; when false, any change is rejected
     * whether or not the table is empty.
     */
    private boolean checkEmptyTable;

    public UnchangeableSetting(boolean checkEmptyTable, String name, boolean multiValue, boolean sign, Field parameters) {
        super(name, multiValue, sign, Collections.singletonList(parameters), Collections.singletonList("_root"), null);
        this.checkEmptyTable = checkEmptyTable;
    }

    /**
     * Maps are compared after dropping null-valued entries from copies, so {a=1, b=null} equals
     * {a=1}. Anything else uses Objects.equals, so two nulls are equal.
     */
    public boolean equalsIgnoringNulls(Object o1, Object o2) {
        if ((o1 instanceof Map) && (o2 instanceof Map)) {
            Map<?, ?> o1Map = (Map<?, ?>) o1;
            Map<?, ?> o2Map = (Map<?, ?>) o2;

            o1Map = new HashMap<Object, Object>(o1Map).entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            o2Map = new HashMap<Object, Object>(o2Map).entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            return Objects.equals(o1Map, o2Map);
        } else {
            return Objects.equals(o1, o2);
        }

    }

    @Override
    public String getSettingName() {
        return "unchangeable";
    }

    @Override
    protected boolean isValid(Object columnValue, Object settingValue) {
        return true;
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        return !equalsIgnoringNulls(oldValue, newValue);
    }

    /**
     * Each path throws SettingsException with a localized message naming the table id, column
     * field and setting name. The table-dependent path uses the
     * DECREASE_SETTINGS_IN_NON_EMPTY_TABLE code and the other path uses COLUMN_SETTING_UNMODIFIED.
     */
    @Override
    public void checkChange(Table table, Column column, Object oldValue, Object newValue, boolean emptyTable) throws SettingsException {
        if (checkEmptyTable) {
            if (!emptyTable) {
                if (isDecreased(oldValue, newValue)) {
                    throw new SettingsException(SettingsException.ErrorCode.DECREASE_SETTINGS_IN_NON_EMPTY_TABLE, new LocalizedMessage("It is not possible to decrease setting limits of non-empty table. Table: {0}, column: {1}, setting: {2}", table.getId(), column.getField(), getName()), Pair.of("column", column.getField()), Pair.of("setting", getName()));
                }
            }
        } else {
            if (isDecreased(oldValue, newValue)) throw new SettingsException(SettingsException.ErrorCode.COLUMN_SETTING_UNMODIFIED, new LocalizedMessage("It is not possible to change setting value. Table: {0}, column: {1}, setting: {2}", table.getId(), column.getField(), getName()), Pair.of("column", column.getField()), Pair.of("setting", getName()));
        }
    }

}
