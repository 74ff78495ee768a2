/*
 * Records which column refused a value and under which error code. The message is formatted at
 * construction, so a null message throws NullPointerException.
 */
package exceptions;

import messages.LocalizedMessage;

/** A value that a column refuses, raised while the values of an entry are processed. */
public class ValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final SettingsException.ErrorCode errorCode;
    private final String field;
    /**
     * Any object the caller chooses to describe the refused value. No type is enforced.
     */
    private final Object details;

    public ValidationException(SettingsException.ErrorCode errorCode, LocalizedMessage message, String field, Object details) {
        super(message.format());
        this.errorCode = errorCode;
        this.field = field;
        this.details = details;
    }

    public SettingsException.ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getField() {
        return field;
    }

    public Object getDetails() {
        return details;
    }
}
