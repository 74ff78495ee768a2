package app.columns.rules;

import java.util.List;

import app.columns.ColumnDefinitions;
import app.columns.definition.Field;

/**
 * Checks an SMTP-related column value against a fixed set of allowed values. Which set is used
 * depends on the field the setting checks (port, ssl or auth), not on the setting value.
 */
public class SmtpSetting extends FieldSetting {

    public SmtpSetting(String name, boolean multiValue, List<String> paramNames, String parameterName, List<Field> parameters) {
        super(name, multiValue, false, parameters, paramNames, parameterName);
    }

    @Override
    public String getSettingName() {
        return "smtp";
    }

    @Override
    protected boolean isValid(Object columnValue, Object settingValue) {
        String name = getParamNames().get(0);
        if ("port".equals(name)) {
            return ColumnDefinitions.smtpPorts.contains(columnValue);
        } else if ("ssl".equals(name)) {
            return ColumnDefinitions.sslModes.contains(columnValue);
        } else if ("auth".equals(name)) {
            return ColumnDefinitions.mailAuthModes.contains(columnValue);
        }
        
        // Any other field rejects every value.
        return false;
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        // Changing this setting never counts as a decrease.
        return false;
    }

}
