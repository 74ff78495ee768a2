package app.actions

import android.content.DialogInterface
import app.diagnostics.DialogHelper
import app.diagnostics.PrefsHelper
import com.obrolio.entities.SsoUser
import logging.Logger

/**
 * Asks the user to accept the terms (the SSO user's GTC). Acceptance is kept as "pending" under
 * "xyml" + user name until the server confirms it (EulaConfirmer sets "confirmed"); a decline is
 * kept as "declined".
 */
object EulaDialogHelper {

    private const val TAG = "EulaDialogHelper"

    fun showEulaDialog(user: SsoUser, acceptButton: String?, declineButton: String?) {
        val gtc = user.obrolioGtc
        val accept = DialogInterface.OnClickListener { _, _ -> decide(user, true) }
        val decline = DialogInterface.OnClickListener { _, _ -> decide(user, false) }
        DialogHelper.showDialogWithTwoButtons(DialogHelper.DialogType.QUESTION, gtc?.title, gtc?.formattedContent,
            acceptButton, accept, declineButton, decline, null)
    }

    private fun decide(user: SsoUser, accepted: Boolean) {
        Logger.log(Logger.LogCategory.INFO, TAG, "EULA " + (if (accepted) "accepted" else "declined") + " by " + user.userName)
        PrefsHelper.putDefaultString("xyml" + user.userName, if (accepted) "pending" else "declined")
        EulaConfirmer.confirmEula(user.userName, user.userId, user.ticket, accepted)
    }
}
