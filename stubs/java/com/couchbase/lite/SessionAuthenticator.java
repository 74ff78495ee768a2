// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.net.HttpURLConnection;

/** Sends a server session as the cookie cookieName=sessionId. */
public final class SessionAuthenticator extends Authenticator {
    private final String sessionId;
    private final String cookieName;

    public SessionAuthenticator(String sessionId, String cookieName) {
        this.sessionId = sessionId;
        this.cookieName = cookieName;
    }

    @Override
    void authenticate(HttpURLConnection connection) {
        connection.setRequestProperty("Cookie", cookieName + "=" + sessionId);
    }
}
