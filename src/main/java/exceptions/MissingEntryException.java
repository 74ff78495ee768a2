package exceptions;

/** An entry that does not exist. */
public class MissingEntryException extends NotFoundException {

    private static final long serialVersionUID = 1L;

    public MissingEntryException(String message) {
        super(message);
    }
}
