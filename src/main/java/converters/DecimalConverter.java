package converters;

/**
 * The converter a field type carries for decimal numbers.
 */
public class DecimalConverter implements ValueConverter {
}
