/*
 * Declares the fieldComparisonDateConstraint setting over exactly two fields, passed first then
 * second as its parameter list; the sign flag is fixed to false and isMultiValue always returns
 * false.
 */
package app.columns.rules;

import app.columns.definition.Field;
import utils.CollectionUtils;

public class FieldComparisonDateSetting extends BaseSetting {

    public FieldComparisonDateSetting(String name, boolean multiValue, Field first, Field second) {
        super(name, multiValue, false, CollectionUtils.asList(new Field[]{first, second}));
    }

    @Override
    public String getSettingName() {
        return "fieldComparisonDateConstraint";
    }
    
    @Override
    public boolean isMultiValue() {
        return false;
    }

}
