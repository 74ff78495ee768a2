package exceptions;

/** A request without the user who makes it. */
public class MissingActorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MissingActorException(String message) {
        super(message);
    }
}
