package app.columns.rules;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.columns.definition.Field;

/**
 * A rule that matches the value's text against a regular expression. A boolean setting value
 * switches the check on or off; a map setting value fills the ${name} placeholders of the
 * expression (lengthInterval: ${min} and ${max}).
 */
public class ValueComparisonSetting extends FieldSetting {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)}");

    private final String regex;

    public ValueComparisonSetting(String name, boolean required, String regex, List<String> paramNames, String errorKey,
            List<Field> parameters) {
        super(name, required, false, parameters, paramNames, errorKey);
        this.regex = regex;
    }

    /**
     * Switches the check on for every column, whether or not the column names the setting.
     */
    public ValueComparisonSetting enabledByDefault() {
        withValue(Boolean.TRUE);
        return this;
    }

    @Override
    public String getSettingName() {
        return "valueComparison";
    }

    @Override
    protected boolean isValid(Object value, Object settingValue) {
        if (isBoolean(settingValue) && !Boolean.parseBoolean(settingValue.toString())) {
            return true;
        }
        String expression = settingValue instanceof Map ? fill(regex, (Map<?, ?>) settingValue) : regex;
        return Pattern.compile(expression, Pattern.DOTALL).matcher(asString(value)).matches();
    }

    /**
     * Replaces each ${name} with the map's value; an absent min counts as 0 and an absent max as no
     * upper bound.
     */
    private String fill(String expression, Map<?, ?> values) {
        Matcher matcher = PLACEHOLDER.matcher(expression);
        StringBuffer filled = new StringBuffer();
        while (matcher.find()) {
            Object value = values.get(matcher.group(1));
            String text = isNumber(value) ? String.valueOf(toLong(value)) : "min".equals(matcher.group(1)) ? "0" : "";
            matcher.appendReplacement(filled, text);
        }
        matcher.appendTail(filled);
        return filled.toString();
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        if (isBoolean(oldValue) || isBoolean(newValue)) {
            // Switching the check on is stricter; switching it off is not.
            return !Boolean.parseBoolean(String.valueOf(oldValue)) && Boolean.parseBoolean(String.valueOf(newValue));
        }
        if (oldValue instanceof Map || newValue instanceof Map) {
            Map<?, ?> oldBounds = oldValue instanceof Map ? (Map<?, ?>) oldValue : null;
            Map<?, ?> newBounds = newValue instanceof Map ? (Map<?, ?>) newValue : null;
            // A higher minimum or a lower (or new) maximum is stricter.
            return bound(newBounds, "min", 0) > bound(oldBounds, "min", 0)
                    || bound(newBounds, "max", Long.MAX_VALUE) < bound(oldBounds, "max", Long.MAX_VALUE);
        }
        return !valuesEqual(oldValue, newValue);
    }

    private long bound(Map<?, ?> bounds, String key, long absent) {
        Object value = bounds == null ? null : bounds.get(key);
        return isNumber(value) ? toLong(value) : absent;
    }

    /**
     * Numbers compare by value, so 1 equals 1.0; anything else by equals.
     */
    protected boolean valuesEqual(Object o1, Object o2) {
        if (isNumber(o1) && isNumber(o2)) {
            return toDecimal(o1).compareTo(toDecimal(o2)) == 0;
        }
        return Objects.equals(o1, o2);
    }
}
