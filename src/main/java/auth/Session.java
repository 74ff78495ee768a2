package auth;

/**
 * A signed-in session, as AuthService.authenticate gives it and SessionHolder keeps it.
 */
public interface Session {
}
