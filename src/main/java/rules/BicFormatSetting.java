/*
 * Validates a value as a BIC through iban4j, which throws on a bad code; that exception becomes a
 * failed check. The setting is always required and defaults to on.
 */
package rules;

import java.util.List;

import org.iban4j.BicUtil;
import org.iban4j.Iban4jException;

import app.columns.definition.Field;
import app.columns.rules.FieldSetting;

/**
 * Validates the value as a BIC (SWIFT code). Like the IBAN setting it is required and on by
 * default.
 */
public class BicFormatSetting extends FieldSetting {

    public BicFormatSetting(String name, boolean required, List<String> paramNames, String errorKey, List<Field> parameters) {
        super(name, required, false, parameters, paramNames, errorKey);
        // Overrides the passed required flag.
        setRequired(true);
        setDefaultValue(true);
    }

    @Override
    public String getSettingName() {
        return "bic";
    }

    @Override
    protected boolean isValid(Object value, Object settingValue) {
        try {
            // All whitespace is removed first, so "AAAA BB CC" is checked as "AAAABBCC".
            BicUtil.validate(value.toString().replaceAll("\\s+", ""));
            return true;
        } catch (Iban4jException e) {
            return false;
        }
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        return false;
    }
}
