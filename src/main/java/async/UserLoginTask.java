/*
 * Loads an AG user in the background through AgUserClient and passes it to the listener's
 * processFinish on the main thread. If the user's id is one of three fixed error ids, the listener
 * is not called; a null user still reaches it. The listener call is skipped when no listener is
 * set, and exceptions from it are not caught here.
 */
package async;

import android.os.AsyncTask;

import app.actions.AgUserClient;
import com.talrovik.ag.storage.api.entity.AgUser;
import callbacks.GinstrWidget;

public class UserLoginTask extends AsyncTask<String, String, AgUser> {

    private GinstrWidget listener;
    private int sessionType;
    /**
     * The three-argument constructor leaves this false, so that form never asks for a forced
     * refresh.
     */
    private boolean forceRefresh = false;
    private String serverUrl;

    public UserLoginTask(GinstrWidget listener, int sessionType, String serverUrl) {
        this.listener = listener;
        this.sessionType = sessionType;
        this.serverUrl = serverUrl;
    }

    public UserLoginTask(GinstrWidget listener, int sessionType, String serverUrl, boolean forceRefresh) {
        this.listener = listener;
        this.sessionType = sessionType;
        this.serverUrl = serverUrl;
        this.forceRefresh = forceRefresh;
    }

    protected AgUser loadUser(String... params) {
        // data required to establish AG-User
        AgUser user = AgUserClient.fetchAgUser(sessionType, params[0], serverUrl, forceRefresh);
        return user;
    }

    protected void notifyUser(AgUser user) {
        if ((user != null) && (user.getId() != null) && (user.getId().equals("Error_GINSTRDISABLED")
                || user.getId().equals("Error_ACCOUNTDISABLED") || user.getId().equals("Error_OLDLAUNCHER"))) {
            return;
        }

        // A null listener is skipped, so the task can run without reporting.
        if (listener != null) {
            listener.processFinish(user);
        }
    }

    @Override
    protected AgUser doInBackground(String... params) {
        return loadUser(params);
    }

    @Override
    protected void onPostExecute(AgUser user) {
        notifyUser(user);
    }
}
