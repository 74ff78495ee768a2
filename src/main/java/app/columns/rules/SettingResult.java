/*
 * Holds the outcome of resolving one setting: the setting, its value, any error and a fallback.
 * getValue uses the fallback when the value is null. hasValue only tests that a setting is
 * present, and isValid also requires no error and a non-null value.
 */
package app.columns.rules;

import java.util.Optional;

public class SettingResult {

    private final Object setting;

    private final Object value;

    private final Exception error;

    private final Object fallback;

    public SettingResult(Object setting, Object value, Exception error, Object fallback) {
        super();
        this.setting = setting;
        this.value = value;
        this.error = error;
        this.fallback = fallback;
    }

    public Object getValue() {
        return Optional.ofNullable(value).orElse(fallback);
    }

    public boolean hasValue() {
        return setting != null;
    }

    public boolean isValid() {
        return error == null && (value != null) && hasValue();
    }

}
