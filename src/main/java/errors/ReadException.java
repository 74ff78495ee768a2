package errors;

/**
 * Talking to a tag failed.
 */
public class ReadException extends Exception {

    public ReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
