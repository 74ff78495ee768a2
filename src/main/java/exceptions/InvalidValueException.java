package exceptions;

/** A column value that its data type does not accept. */
public class InvalidValueException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidValueException() {
        super();
    }
}
