package exceptions;

/** A value of a unique column that another entry already has. */
public class NotUniqueException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotUniqueException(String message) {
        super(message);
    }
}
