package converters;

/**
 * The converter a field type carries for text.
 */
public class TextConverter implements ValueConverter {
}
