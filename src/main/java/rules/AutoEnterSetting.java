package rules;

import app.columns.definition.Field;
import app.columns.rules.BaseSetting;
import utils.CollectionUtils;

/**
 * The date a new entry is filled in with: an option (today, tomorrow, ...) and a day offset; the
 * two fields are kept as parameters in that order. Always single-valued.
 */
public class AutoEnterSetting extends BaseSetting {

    public AutoEnterSetting(String name, boolean required, Field offset, Field option) {
        super(name, required, false, CollectionUtils.asList(option, offset));
    }

    @Override
    public String getSettingName() {
        return "autoEnter";
    }
}
