/*
 * Formats on demand: each format or toString call runs MessageFormat anew, so the pattern "{0} of
 * {1}" with arguments 3 and 5 yields "3 of 5".
 */
package messages;

import java.text.MessageFormat;

/** A message pattern in {@link MessageFormat} form with its arguments. */
public class LocalizedMessage implements ExceptionDetails {

    private final String pattern;
    private final Object[] arguments;

    public LocalizedMessage(String pattern, Object... arguments) {
        this.pattern = pattern;
        this.arguments = arguments;
    }

    @Override
    public String format() {
        return MessageFormat.format(pattern, arguments);
    }

    @Override
    public String toString() {
        return format();
    }
}
