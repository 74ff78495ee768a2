package app.query;

/**
 * Thrown when a node's value is read before it was set.
 */
public class ValueException extends RuntimeException {

    public ValueException(String message) {
        super(message);
    }
}
