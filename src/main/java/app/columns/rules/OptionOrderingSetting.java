/*
 * Defines a single-valued general setting built from the given fields and made visible on
 * construction.
 */
package app.columns.rules;

import app.columns.definition.Field;

public class OptionOrderingSetting extends GeneralSetting {
    public OptionOrderingSetting(final String name, final boolean valueRequired, final Field... fields) {
        super(name, valueRequired, false, fields);
        // Visibility is set here, so callers need not set it themselves.
        super.withVisible(true);
    }

    @Override
    public String getSettingName() {
        return "optionOrderingSetting";
    }

    @Override
    public boolean isMultiValue() {
        return false;
    }
}
