package exceptions;

/** A table that does not exist. */
public class TableNotFoundException extends NotFoundException {

    private static final long serialVersionUID = 1L;

    public TableNotFoundException(String message) {
        super(message);
    }
}
