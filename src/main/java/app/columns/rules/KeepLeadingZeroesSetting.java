/*
 * Declares the keepLeadingZeroes setting with a single INTEGER parameter named _root. A column
 * value is accepted only when it is null or parses as a number, and changes to the setting never
 * count as a decrease.
 */
package app.columns.rules;

import java.util.Collections;

import org.apache.commons.lang3.math.NumberUtils;

import app.columns.definition.Field;
import app.columns.definition.Field.FieldType;

public class KeepLeadingZeroesSetting extends FieldSetting {

    private final boolean leadingZeroesKept;


    public KeepLeadingZeroesSetting(String parameterName) {
        super("keepLeadingZeroes", false, false, Collections.singletonList(new Field(FieldType.INTEGER, "_root")), Collections.singletonList("_root"), parameterName);
        leadingZeroesKept = true;
    }

    @Override
    public String getSettingName() {
        return "keepLeadingZeroes";
    }

    
    @Override
    protected boolean isValid(Object columnValue, Object settingValue) {
        if(columnValue == null){
            return true;
        }
        // Applies NumberUtils.isCreatable to the string form, so 12.5 passes and 12a fails.
        return NumberUtils.isCreatable(columnValue.toString());
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        return false;
    }

}
