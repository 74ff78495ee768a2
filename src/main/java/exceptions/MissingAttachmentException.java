package exceptions;

/** An attachment that does not exist. */
public class MissingAttachmentException extends NotFoundException {

    private static final long serialVersionUID = 1L;

    public MissingAttachmentException(String message) {
        super(message);
    }
}
