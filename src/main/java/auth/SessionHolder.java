package auth;

/**
 * Declares a holder that takes a Session and supplies a token string.
 */
public interface SessionHolder {
	void setSession(Session session);
	String getToken();
}
