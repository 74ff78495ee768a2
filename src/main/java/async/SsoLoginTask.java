/*
 * Runs an SSO login in the background, with either a username and password or an NFC value, and
 * passes the resulting user to a listener on the main thread. login keeps the LoginData it used.
 * When the result is null, notifyLogin uses that data to look for a matching user in the local
 * UserStore and logs a no-response message only if none is found. skipErrors turns that check off,
 * and followUp marks a returned user before the listener gets it.
 */
package async;

import android.os.AsyncTask;

import app.actions.SsoClient;
import app.backup.UserStore;
import app.resources.ResourceManager;
import logging.Logger;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import callbacks.GinstrWidget;

public class SsoLoginTask extends AsyncTask<LoginData, String, SsoUser> {
    private final static String TAG = "f5.d";
    private GinstrWidget listener;
    private LoginType loginType;
    private int sessionType;
    private boolean followUp;
    private boolean skipErrors;
    private LoginData loginData;

    /**
     * The login type decides which SsoClient call login makes and which local lookup notifyLogin
     * runs after a failure.
     */
    public enum LoginType {USERPASS, NFC}

    public SsoLoginTask(LoginType loginType, GinstrWidget listener, int sessionType) {
        this.listener = listener;
        this.sessionType = sessionType;
        this.loginType = loginType;
    }

    /**
     * The three-argument constructor leaves skipErrors and followUp false.
     */
    public SsoLoginTask(LoginType loginType, GinstrWidget listener, int sessionType, boolean skipErrors, boolean followUp) {
        this(loginType, listener, sessionType);
        this.skipErrors = skipErrors;
        this.followUp = followUp;
    }

    @Override
    protected SsoUser doInBackground(LoginData... params) {
        return login(params);
    }

    protected SsoUser login(LoginData... params) {
        SsoUser result = null;
        switch (loginType) {
            case USERPASS:
                // Only the first LoginData is used, so at least one argument must be passed or
                // params[0] throws.
                loginData = params[0];
                result = SsoClient.login(new SsoUser(), params[0]);
                break;

            case NFC:
                loginData = params[0];
                result = SsoClient.loginNfc(new SsoUser(), params[0]);
                break;
        }
        return result;
    }

    @Override
    protected void onPostExecute(SsoUser user) {
        notifyLogin(user);
    }

    protected void notifyLogin(SsoUser user) {
        // A null user with skipErrors false triggers the local lookup; with skipErrors true, only
        // a short line is logged.
        if (user == null && !skipErrors) {
            Logger.log(Logger.LogCategory.CONNECTION, TAG, "AsyncSsoLogin: onPostExecute(): | result = null");

            switch (loginType) {
                case USERPASS: {
                    // loginData was set by login on the background thread before onPostExecute
                    // runs, so it is available here.
                    if (UserStore.findUser(loginData.getUsername(), loginData.getPassword()) == null) {
                        Logger.log(Logger.LogCategory.EXCEPTION, TAG, ResourceManager.getInstance().getString("@string/$msgBoxLoginNoResponseServer"));
                    }
                    break;
                }
                case NFC: {
                    if (UserStore.findUserByNfc(loginData.getNfc()) == null) {
                        Logger.log(Logger.LogCategory.EXCEPTION, TAG, ResourceManager.getInstance().getString("@string/$msgBoxLoginNoResponseServer"));
                    }
                    break;
                }
            }
        } else if (user == null) {
            Logger.log(Logger.LogCategory.CONNECTION, TAG, "AsyncSsoLogin: onPostExecute(): SSO no result");
        }

        if (followUp && user != null) {
            user.setFollowUp(true);
        }
        // The listener is called in every case, including when the user is null.
        listener.processFinish(user);
    }
}
