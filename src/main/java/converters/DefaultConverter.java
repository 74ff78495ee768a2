package converters;

/**
 * The converter a field type carries for values of the types that need no conversion.
 */
public class DefaultConverter implements ValueConverter {
}
