package converters;

/**
 * The converter a field type carries for passwords.
 */
public class PasswordConverter implements ValueConverter {
}
