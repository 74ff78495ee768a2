/*
 * Declares the logicalDateConstraint setting over two fields, kept in first-then-second order as
 * its parameter list; the sign flag is fixed to false and isMultiValue always returns false.
 */
package app.columns.rules;

import app.columns.definition.Field;
import utils.CollectionUtils;

public class LogicalDateConstraintSetting extends BaseSetting {

    public LogicalDateConstraintSetting(String name, boolean multiValue, Field first, Field second) {
        super(name, multiValue, false, CollectionUtils.asList(new Field[]{first, second}));
    }

    @Override
    public String getSettingName() {
        return "logicalDateConstraint";
    }

    @Override
    public boolean isMultiValue() {
        return false;
    }

}
