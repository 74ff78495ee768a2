package units;

import java.util.Arrays;

import app.columns.definition.Field;
import app.columns.rules.BaseSetting;

/**
 * The unit presentation of a number column; always single-valued.
 */
public class UnitsSetting extends BaseSetting {

    public UnitsSetting(String name, boolean required, Field... parameters) {
        super(name, required, false, Arrays.asList(parameters));
    }

    @Override
    public String getSettingName() {
        return "units";
    }
}
