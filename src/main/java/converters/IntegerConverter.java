package converters;

/**
 * The converter a field type carries for whole numbers.
 */
public class IntegerConverter implements ValueConverter {
}
