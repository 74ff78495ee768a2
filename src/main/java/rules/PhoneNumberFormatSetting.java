package rules;

import java.util.List;
import java.util.regex.Pattern;

import app.columns.definition.Field;
import app.columns.rules.FieldSetting;

/**
 * The value must read as a phone number: an optional leading "+", then at least one digit, with
 * spaces and ( ) / - . among the digits. Like the IBAN setting it is required and on by default.
 */
public class PhoneNumberFormatSetting extends FieldSetting {

    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9 ()/.-]*[0-9][0-9 ()/.-]*");

    public PhoneNumberFormatSetting(String name, boolean required, List<String> paramNames, String errorKey, List<Field> parameters) {
        super(name, required, false, parameters, paramNames, errorKey);
        setRequired(true);
        setDefaultValue(true);
    }

    @Override
    public String getSettingName() {
        return "phoneNumberFormat";
    }

    @Override
    protected boolean isValid(Object value, Object settingValue) {
        return !Boolean.TRUE.equals(settingValue) || PHONE_NUMBER.matcher(value.toString().trim()).matches();
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        return false;
    }
}
