package helpers;

import com.obrolio.widgets.GnLogin;

/**
 * A new session starts logged out: LayoutActivity resets the login before the session's screens
 * are loaded, so no user of a previous session is taken for the logged-in one.
 */
public class LoginGuard {

    public static void reset() {
        GnLogin.loggedInUser = null;
    }
}
