/*
 * Restricts a column value to members of a list setting value, where an empty or missing list
 * allows anything. Dropping any previously listed value counts as a decrease. Numbers compare by
 * double value, so integer and decimal forms of one number match.
 */
package app.columns.rules;

import java.util.Collection;
import java.util.List;

import app.columns.definition.Field;

public class ValuesListSetting extends FieldSetting {

    public ValuesListSetting(String name, boolean multiValue, List<Field> parameters, List<String> parameters2, String parameterName) {
        super(name, multiValue, true, parameters, parameters2, parameterName);        
    }

    private boolean isEmptyValue(Object v) {
        return v == null || (v instanceof Collection && ((Collection) v).isEmpty());
    }

    /**
     * When both are numbers, Integer 3 and Double 3.0 compare equal through doubleValue; any other
     * pair uses o1's equals, so o1 must not be null.
     */
    private boolean valuesEqual(Object o1, Object o2) {
        if (o1 instanceof Number && o2 instanceof Number) {
            return ((Number) o1).doubleValue() == ((Number) o2).doubleValue();
        }
        return o1.equals(o2);
    }

    @Override
    public String getSettingName() {
        return "valuesList";
    }

    @Override
    protected boolean isValid(Object columnValue, Object settingValue) {        
        List values = (List) settingValue;
        if (values == null || values.isEmpty()) return true;

        for (Object value : values) {
            if (valuesEqual(value, columnValue)) return true;
        }
        
        return false;
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {

        // Empty on both sides means no change, going from empty to filled is a decrease, and
        // emptying the list is not.
        if (isEmptyValue(oldValue) && isEmptyValue(newValue)) return false;
        if (isEmptyValue(oldValue)) return true;
        if (isEmptyValue(newValue)) return false;

        if (!(newValue instanceof Collection)) {
            throw new IllegalArgumentException("new settingValue is not a list");
        }
        if (!(oldValue instanceof Collection)) {
            throw new IllegalArgumentException("old settingValue is not a list");
        }

        Collection oldItems = ((Collection) oldValue);
        Collection newItems = ((Collection) newValue);

        // Each old item must match some new item by valuesEqual: old [1, 2] to new [1, 2.0, 3]
        // returns false, while old [1, 2] to new [1] returns true.
        for (Object oldItem : oldItems) {
            boolean found = false;

            for (Object newItem : newItems) {
                if (valuesEqual(oldItem, newItem)) {
                    found = true;
                    break;
                }
            }

            if (!found) return true;
        }
        
        return false;
    }

}
