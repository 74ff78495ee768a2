package app.columns.rules;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

import app.columns.definition.Field;
import exceptions.SettingsException;
import messages.LocalizedMessage;

/**
 * A setting that is a rule: it checks a column value against the setting's value (isValid), and
 * tells whether a new setting value is stricter than the old one (isDecreased), which a non-empty
 * table may not take. The parameter names say which part of a value the rule applies to: "_root"
 * is the whole value, any other name the entry of that name in a map value.
 */
public abstract class FieldSetting extends BaseSetting {

    private static final String ROOT = "_root";

    private final List<String> paramNames;

    private final String errorKey;

    /**
     * The value the catalogue gives this setting (a limit or a default); when set it is used instead
     * of the column's own value.
     */
    private Object fixedValue;

    public FieldSetting(String name, boolean required, boolean multiValue, List<Field> parameters, List<String> paramNames,
            String errorKey) {
        super(name, required, multiValue, parameters);
        this.paramNames = paramNames == null ? Collections.<String>emptyList() : paramNames;
        this.errorKey = errorKey;
    }

    /**
     * Whether one value (the whole value or one part of it, see accepts) passes the rule.
     */
    protected abstract boolean isValid(Object value, Object settingValue);

    /**
     * Whether going from the old to the new setting value makes the rule stricter.
     */
    protected abstract boolean isDecreased(Object oldValue, Object newValue);

    /**
     * A check on the whole column value, run before isValid; passes by default.
     */
    public boolean isWithinLimit(Object columnValue, Object settingValue) {
        return true;
    }

    /**
     * Whether the column value passes this rule: isWithinLimit on the whole value, then isValid on
     * each part named by the parameter names, for each item when the value is a list. Parts that
     * are absent are left to the data type check.
     */
    public boolean accepts(Object columnValue, Object settingValue) {
        if (!isWithinLimit(columnValue, settingValue)) {
            return false;
        }
        Collection<?> items = columnValue instanceof List ? (List<?>) columnValue : Collections.singletonList(columnValue);
        for (Object item : items) {
            for (String paramName : paramNames) {
                Object part = ROOT.equals(paramName) ? item : item instanceof Map ? ((Map<?, ?>) item).get(paramName) : null;
                if (part != null && !isValid(part, settingValue)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks a change of this setting between two versions of a column (see checkChange), the other
     * way round as well when the check asks for both directions.
     */
    public void validate(TableTemplate.SettingMigrationCheck check) throws SettingsException {
        checkChange(check._table, check._columnFrom, check._settingFrom, check._settingTo, check._emptyTable);
        if (check._checkBothDirections) {
            checkChange(check._table, check._columnFrom, check._settingTo, check._settingFrom, check._emptyTable);
        }
    }

    /**
     * Whether a migration check of this setting also fails when the old value is the stricter one.
     */
    public boolean isCheckBothDirections() {
        return false;
    }

    /**
     * Refuses a stricter setting value on a table that already holds entries.
     */
    public void checkChange(Table table, Column column, Object oldValue, Object newValue, boolean emptyTable)
            throws SettingsException {
        if (!emptyTable && isDecreased(oldValue, newValue)) {
            throw new SettingsException(SettingsException.ErrorCode.DECREASE_SETTINGS_IN_NON_EMPTY_TABLE, new LocalizedMessage(
                    "It is not possible to decrease setting limits of non-empty table. Table: {0}, column: {1}, setting: {2}",
                    table.getId(), column.getField(), getName()), Pair.of("column", column.getField()), Pair.of("setting", getName()));
        }
    }

    public List<String> getParamNames() {
        return paramNames;
    }

    public String getErrorKey() {
        return errorKey;
    }

    public Object getFixedValue() {
        return fixedValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.fixedValue = defaultValue;
    }

    public FieldSetting withValue(Object value) {
        this.fixedValue = value;
        return this;
    }

    /**
     * Fixes the setting's value to the limit, whatever a column gives.
     */
    public FieldSetting withLimit(Number limit) {
        return withValue(limit);
    }

    /**
     * Makes the setting required, with the given values as its value.
     */
    public FieldSetting withDefaultValues(Collection<?> values) {
        setRequired(true);
        setDefaultValue(values);
        return this;
    }

    protected boolean isNumber(Object value) {
        return value instanceof Number || (value instanceof String && NumberUtils.isCreatable(((String) value).trim()));
    }

    protected Long toLong(Object value) {
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(toDecimal(value).longValue());
    }

    protected Double toDouble(Object value) {
        return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(toDecimal(value).doubleValue());
    }

    protected BigDecimal toDecimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    protected boolean isBoolean(Object value) {
        return value instanceof Boolean || "true".equals(value) || "false".equals(value);
    }

    /**
     * Reads a boolean setting value; a value that is not a boolean gives an invalid result, and an
     * absent one the default.
     */
    protected SettingResult toSettingResult(Object value, Boolean defaultValue) {
        if (value == null) {
            return new SettingResult(null, null, null, defaultValue);
        }
        if (isBoolean(value)) {
            return new SettingResult(value, Boolean.valueOf(value.toString()), null, defaultValue);
        }
        return new SettingResult(value, null, new IllegalArgumentException(value + " is not a boolean"), defaultValue);
    }

    protected String asString(Object value) {
        return value == null ? null : value.toString();
    }
}
