package rules;

import java.util.Collections;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import app.columns.definition.Field;
import app.columns.definition.Field.FieldType;
import app.columns.rules.FieldSetting;

/**
 * The value must match, as a whole, the regular expression the column gives as setting value.
 */
public class PatternSetting extends FieldSetting {

    public PatternSetting(String name, boolean required, boolean multiValue, String errorKey) {
        super(name, required, multiValue, Collections.singletonList(new Field(FieldType.TEXT, "_root")),
                Collections.singletonList("_root"), errorKey);
    }

    @Override
    public String getSettingName() {
        return "pattern";
    }

    @Override
    protected boolean isValid(Object value, Object settingValue) {
        if (StringUtils.isBlank(asString(settingValue))) {
            return true;
        }
        return Pattern.compile(settingValue.toString()).matcher(asString(value)).matches();
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        // Patterns can't be compared: adding or changing one is stricter, dropping it is not.
        if (StringUtils.isBlank(asString(newValue))) {
            return false;
        }
        return !Objects.equals(oldValue, newValue);
    }
}
