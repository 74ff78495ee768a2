package errors;

/**
 * A tag sector refused the key it was given, or no key was given for it.
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
