/*
 * Limits how many items a list column value may hold. The check lives in isWithinLimit, while
 * isValid accepts everything. The constructor supplies one INTEGER parameter named _root and an
 * empty parameter-name list.
 */
package app.columns.rules;

import java.util.Collections;
import java.util.List;

import app.columns.definition.Field;
import app.columns.definition.Field.FieldType;

public class MaxItemsSetting extends FieldSetting {

    public MaxItemsSetting(String name, boolean multiValue, String parameterName) {
        super(name, multiValue, false, Collections.singletonList(new Field(FieldType.INTEGER, "_root")), Collections.EMPTY_LIST, parameterName);

    }

    @Override
    public String getSettingName() {
        return "maxItems";
    };

    @Override
    public boolean isWithinLimit(Object columnValue, Object settingValue) {
        // Null arguments and a non-numeric limit throw, while a column value that is not a List
        // simply fails. For example, three items against a limit of 2 give 3 <= 2, so the result
        // is false.
        if(columnValue == null) throw new IllegalArgumentException("columnValue is null");
        if(settingValue == null) throw new IllegalArgumentException("settingValue is null");
        
        if (!isNumber(settingValue)) throw new IllegalArgumentException("settingValue is not a number");
        if(!(columnValue instanceof List)) return false;

        return ((List<?>)columnValue).size() <= toLong(settingValue);
    }
    
    @Override
    protected boolean isValid(Object value, Object settingValue) {
        return true;
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        if (oldValue == null && newValue == null) return false;
        // Introducing a limit is a decrease and dropping it is not; lowering it, say from 5 to 3,
        // returns true.
        if (oldValue == null) return true;
        if (newValue == null) return false;
        if (!isNumber(newValue)) throw new IllegalArgumentException("new settingValue is not a number");
        if (!isNumber(oldValue)) throw new IllegalArgumentException("old settingValue is not a number");
        return toLong(oldValue).compareTo(toLong(newValue)) > 0;
    }

}
