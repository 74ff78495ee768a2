/*
 * Carries an error code, optional formatted details and a map of named details. The varargs
 * constructor reads its items from left to right, and the other constructor stores a single field.
 * The message comes from the formatted details when they are given, and otherwise from the code's
 * name or from the cause's message.
 */
package exceptions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import messages.ExceptionDetails;

/**
 * A table, column or setting that an entry or a new application version breaks. The details name the parts concerned:
 * given as {@link Pair}s or as alternating keys and values.
 */
public class SettingsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode {
        INCOMPATIBLE_APPLICATION_VERSION,
        INVALID_JSON_SCHEMA,
        DECREASE_SETTINGS_IN_NON_EMPTY_TABLE,
        COLUMN_SETTING_UNMODIFIED,
        ENTRY_COLUMN_VALUE_MISSED,
        ENTRY_COLUMN_VALUE_INVALID
    }

    private final ErrorCode type;
    private final ExceptionDetails exceptionDetails;
    /**
     * LinkedHashMap keeps details in the order given. A repeated key keeps its first position but
     * takes the last value.
     */
    private final Map<String, Object> details = new LinkedHashMap<>();

    public SettingsException(ErrorCode type, ExceptionDetails exceptionDetails, Object... details) {
        this(null, type, exceptionDetails, details);
    }

    public SettingsException(Throwable cause, ErrorCode type, ExceptionDetails exceptionDetails, Object... details) {
        // With no exceptionDetails the message is the code's name, or "null" when the code is null
        // too.
        super(exceptionDetails == null ? String.valueOf(type) : exceptionDetails.format(), cause);
        this.type = type;
        this.exceptionDetails = exceptionDetails;
        // Example: (Pair.of("a", 1), "b", 2, "c") gives {a=1, b=2}, because the trailing "c" has
        // no value and is skipped. Keys go through String.valueOf, so a null key becomes "null".
        for (int i = 0; details != null && i < details.length; i++) {
            if (details[i] instanceof Pair) {
                Pair<?, ?> pair = (Pair<?, ?>) details[i];
                this.details.put(String.valueOf(pair.getKey()), pair.getValue());
            } else if (i + 1 < details.length) {
                // The ++i uses up the value, so the next pass starts at the following key.
                this.details.put(String.valueOf(details[i]), details[++i]);
            }
        }
    }

    /** Keeps the message of the cause, with one detail. */
    public SettingsException(Throwable cause, ErrorCode type, String field, Object detail) {
        // A null cause makes the code's name the message. Otherwise the cause's message is reused,
        // and that message may be null.
        super(cause == null ? String.valueOf(type) : cause.getMessage(), cause);
        this.type = type;
        this.exceptionDetails = null;
        this.details.put(field, detail);
    }

    public ErrorCode getType() {
        return type;
    }

    public ExceptionDetails getExceptionDetails() {
        return exceptionDetails;
    }

    public Map<String, Object> getDetails() {
        return details;
    }
}
