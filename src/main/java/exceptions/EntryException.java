package exceptions;

/** An entry that can't be stored. */
public class EntryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EntryException(String message) {
        super(message);
    }
}
