/*
 * Declares a login that returns a Session and a password update keyed by a session string, both of
 * which signal failure with AuthException.
 */
package auth;

import security.AttributeValueResolver;
import security.AuthException;

public interface AuthService {
	Session authenticate(String username, String password) throws AuthException;
	void updatePassword(String session, String password, boolean temporary, AttributeValueResolver resolver) throws AuthException;
}
