/*
 * Holds the signed-in user's session as plain strings (the user JSON, display name, email, server
 * URL, and access and refresh tokens), each with a getter and setter. getUser turns the stored
 * JSON into an AgUserAndroid through the application's shared Jackson ObjectMapper.
 */
package app.backup;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;

import java.io.IOException;

public class UserSession {

    public String getUserJson() {
        return userJson;
    }

    public AgUserAndroid getUser() {
        // A new object is parsed on each call, so edits to it are not written back to userJson.
        // Null is returned when no JSON is set or when parsing throws an IOException.
        try {
            if(userJson != null)
                return ObrolioLauncherApplication.objectMapper.readValue(userJson, AgUserAndroid.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setUserJson(String userJson) {
        this.userJson = userJson;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    String userJson;
    String displayName;
    String email;
    String serverUrl;
    String accessToken;
    String refreshToken;

}
