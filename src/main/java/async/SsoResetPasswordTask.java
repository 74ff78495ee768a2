/*
 * Sends a password reset for the given login data in the background and passes the returned SSO
 * user to the listener with a fixed callback tag. Any exception from the client turns the result
 * into null. If the returned user has a code other than "0" and a non-empty error description, a
 * warning dialog shows a localized message followed by that description before the listener is
 * called.
 */
package async;

import android.os.AsyncTask;

import app.actions.SsoClient;
import app.resources.ResourceManager;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import callbacks.GinstrWidget;
import app.diagnostics.DialogHelper;

public class SsoResetPasswordTask extends AsyncTask<LoginData, String, SsoUser> {

    private GinstrWidget listener;
    private int requestId; // identifier

    public SsoResetPasswordTask(GinstrWidget listener, int requestId) {
        this.listener = listener;
        this.requestId = requestId;
    }

    @Override
    protected SsoUser doInBackground(LoginData... params) {
        return resetPassword(params);
    }

    protected SsoUser resetPassword(LoginData... params) {
        SsoUser result = null;
        try {
            // Only params[0] is used, so at least one LoginData must be passed.
            result = SsoClient.resetPassword(new SsoUser(), params[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(SsoUser user) {
        notifyReset(user);
    }

    protected void notifyReset(SsoUser user) {
        // A code of "0" counts as success. For example, code "3" with the description "expired"
        // shows the localized prefix followed directly by "expired".
        if (user != null && !user.getCode().equals("0") && user.getErrorDescription() != null && !user.getErrorDescription().equals("")) {
            String errorMsg = ResourceManager.getInstance().getString("@string/$msgBoxResetPasswordError");
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, errorMsg += user.getErrorDescription());
        }

        // The listener gets the tag for success, failure and a null result alike.
        listener.processFinish(user, "CALLBACK_RESET_SSO_PW");
    }
}
