/*
 * Fetches an AG user record in the background through AgUserClient and hands it to the listener on
 * the main thread. The fetch uses the session type, server URL and refresh flag given at
 * construction, plus the first string argument. If the user's id is one of three fixed error ids,
 * the listener is not called; a null user or any other id does reach it. Exceptions thrown by the
 * listener are caught and printed, so they do not escape onPostExecute.
 */
package async;

import android.content.Context;
import android.os.AsyncTask;

import app.actions.AgUserClient;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import callbacks.UserListener;

public class UserLoginAndroidTask extends AsyncTask<String, String, AgUserAndroid> {

    private Context context;
    private int sessionType;
    private String serverUrl;
    private UserListener listener;
    private boolean forceRefresh;

    public UserLoginAndroidTask(Context context, UserListener listener, int sessionType, String serverUrl,
                                boolean forceRefresh) {
        this.context = context;
        this.listener = listener;
        this.sessionType = sessionType;
        this.serverUrl = serverUrl;
        this.forceRefresh = forceRefresh;
    }

    /**
     * params[0] must be present. The call blocks on the background thread, and the refresh flag is
     * passed through unchanged.
     */
    protected AgUserAndroid loadUser(String... params) {
        // data required to establish AG-User
        return AgUserClient.fetchAgUser(sessionType, params[0], serverUrl, forceRefresh);
    }

    protected void notifyUser(AgUserAndroid user) {
        try {
            // The id check needs a non-null user and id, so a null user skips it and is passed to
            // the listener.
            if ((user != null) && (user.getId() != null) && (user.getId().equals("Error_GINSTRDISABLED")
                    || user.getId().equals("Error_ACCOUNTDISABLED") || user.getId().equals("Error_OLDLAUNCHER"))) {
                return;
            }

            listener.onUserReceived(user);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected AgUserAndroid doInBackground(String... params) {
        return loadUser(params);
    }

    @Override
    protected void onPostExecute(AgUserAndroid user) {
        notifyUser(user);
    }
}
