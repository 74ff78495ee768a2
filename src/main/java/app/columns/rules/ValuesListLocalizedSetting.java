/*
 * Restricts a column value to the keys of a map setting value and rejects every value when that
 * map is null or empty. Removing any key from the map counts as a decrease.
 */
package app.columns.rules;

import java.util.List;
import java.util.Map;
import java.util.Set;

import app.columns.definition.Field;

public class ValuesListLocalizedSetting extends FieldSetting {

    public ValuesListLocalizedSetting(String name, boolean multiValue, List<Field> parameters, List<String> parameters2, String parameterName) {
        super(name, multiValue, false, parameters, parameters2, parameterName);
    }

    private boolean isEmptyMap(Object o) {
        return o == null || (o instanceof Map && ((Map) o).isEmpty());
    }

    @Override
    public String getSettingName() {
        return "valuesListLocalized";
    }

    @Override
    protected boolean isValid(Object columnValue, Object settingValue) {

        Map valuesMap = (Map) settingValue;
        if (valuesMap == null || valuesMap.isEmpty()) return false;

        return valuesMap.containsKey(columnValue);
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {

        // A null or empty map on both sides means no change; going from empty to filled is a
        // decrease and emptying the map is not. Otherwise old keys {a, b} to new keys {a, c}
        // returns true because b is gone.
        if (isEmptyMap(oldValue) && isEmptyMap(newValue)) return false;
        if (isEmptyMap(oldValue)) return true;
        if (isEmptyMap(newValue)) return false;

        if (!(newValue instanceof Map)) {
            throw new IllegalArgumentException("new settingValue is not a list");
        }
        if (!(oldValue instanceof Map)) {
            throw new IllegalArgumentException("old settingValue is not a list");
        }

        
        Set origValues = ((Map) oldValue).keySet();
        Set newValues = ((Map) newValue).keySet();

        return !newValues.containsAll(origValues);
    }

}
