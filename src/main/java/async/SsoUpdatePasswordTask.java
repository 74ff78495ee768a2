/*
 * Updates an SSO user in the background in two steps: SsoClient checks the user's ticket, then the
 * update is sent. The output of checkTicket is what updateUser receives, so the update runs on the
 * checked user. An exception in either step makes the result null. notifyUpdate shows a warning
 * dialog when the result has a code other than "0" and a non-empty error description, then calls
 * the listener in every case.
 */
package async;

import android.content.Context;
import android.os.AsyncTask;

import app.actions.SsoClient;
import app.resources.ResourceManager;
import com.obrolio.entities.SsoUser;
import callbacks.GinstrWidget;
import app.diagnostics.DialogHelper;

public class SsoUpdatePasswordTask extends AsyncTask<SsoUser, String, SsoUser> {

    private GinstrWidget listener;
    private int requestId; // identifier
    private Context context;

    public SsoUpdatePasswordTask(Context context, GinstrWidget listener, int requestId) {
        this.context = context;
        this.listener = listener;
        this.requestId = requestId;
    }

    @Override
    protected SsoUser doInBackground(SsoUser... params) {
        return updatePassword(params);
    }

    protected SsoUser updatePassword(SsoUser... params) {
        SsoUser result = null;
        try {
            result = params[0];
            // The ticket check must come first, because its returned user replaces the input
            // before the update is sent.
            result = SsoClient.checkTicket(context, result);
            result = SsoClient.updateUser(context, result);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure in either step discards any partial result, so the listener sees null
            // rather than a half-updated user.
            return null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(SsoUser updateUser) {
        notifyUpdate(updateUser);
    }

    protected void notifyUpdate(SsoUser updateUser) {
        // handle fail message
        if (updateUser != null && !updateUser.getCode().equals("0") && updateUser.getErrorDescription() != null && !updateUser.getErrorDescription().equals("")) {
            String errorMsg = ResourceManager.getInstance().getString("@string/$msgBoxResetPasswordUpdateError");
            // The server's error description is appended directly after the localized prefix, with
            // no separator added.
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, errorMsg += updateUser.getErrorDescription());
        }

        listener.processFinish(updateUser, "CALLBACK_UPDATE_SSO_PW");
    }

}
