package converters;

/**
 * The converter a field type carries for true/false values.
 */
public class BooleanConverter implements ValueConverter {
}
