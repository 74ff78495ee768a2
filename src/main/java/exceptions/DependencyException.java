package exceptions;

/** An entry that depends on one that is missing or not allowed. */
public class DependencyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DependencyException(String message) {
        super(message);
    }
}
