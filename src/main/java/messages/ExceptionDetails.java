package messages;

/** The details of an error, formatted as its message. */
public interface ExceptionDetails {

    String format();
}
