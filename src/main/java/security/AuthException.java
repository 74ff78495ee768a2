package security;

/**
 * Thrown when signing in or changing a password fails (AuthService).
 */
public class AuthException extends Exception {
}
