/*
 * Validates column values as IBANs with the iban4j library after stripping whitespace. The setting
 * is required and defaults to true. isDecreased always returns false, so no change to it ever
 * counts as a tightening.
 */
package app.columns.rules;

import java.util.List;

import org.iban4j.Iban4jException;
import org.iban4j.IbanUtil;

import app.columns.definition.Field;

public class BankingSetting extends FieldSetting {

    public BankingSetting(String name, boolean multiValue, List<String> paramNames, String parameterName, List<Field> parameters) {
        super(name, multiValue, false, parameters, paramNames, parameterName);
        setRequired(true);
        setDefaultValue(true);
    }

    public static boolean isValidIban(String iban) {
        try {
            // Removes all whitespace so a grouped form with spaces validates the same as the
            // compact form; any Iban4jException turns into false.
            IbanUtil.validate(iban.replaceAll("\\s+", ""));
        } catch (Iban4jException e) {
            return false;
        }
        return true;
    }

    @Override
    public String getSettingName() {
        return "banking";
    }

    @Override
    protected boolean isValid(Object columnValue, Object settingValue) {
        String iban = columnValue.toString();
        return isValidIban(iban);
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        return false;
    }
}
