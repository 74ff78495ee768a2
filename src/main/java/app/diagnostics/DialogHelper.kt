/*
 * Shows modal alert and progress dialogs on the current activity and keeps track of the ones on
 * screen. Every alert variant ends in buildDialog, and the public wrappers differ only in the
 * buttons they pass and in whether dismissal exits the process or re-evaluates the action stack.
 * buildDialog cleans the title and body of HTML and reuses an identical dialog already owned by
 * the current context. Otherwise it builds the dialog and shows it through MainThreadRunner. A
 * shown dialog is stored in one shared map under a hash of its content, and its dismiss listener
 * removes it again. Progress dialogs share that map under their own keys, and updateProgress and
 * dismissProgressDialog act on the instance that showProgressDialog returned.
 */
package app.diagnostics

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Handler
import android.provider.Settings
import android.text.Html
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.R
import com.obrolio.activities.LayoutActivity
import com.obrolio.storage.StorageHandler
import com.obrolio.storage.ConfigurationSetHandler
import com.obrolio.widgets.internal.ProgressDialog
import app.action.ActionHandler
import app.action.ExpressionEvaluator
import app.resources.ResourceCache
import app.resources.ResourceManager
import app.backup.BackupManager
import logging.Logger
import logging.ToastHelper
import files.AppStorage
import app.model.ActionList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A process-wide singleton, so the dialog map below is shared by every caller and every activity.
 */
object DialogHelper {
    /**
     * The class name, used as the log tag in every Logger call here.
     */
    private val TAG: String = this.javaClass.name
    /**
     * Picks the default title and icon in buildDialog when the caller gives none. When there is no
     * context it is also passed to the notification fallback.
     */
    enum class DialogType {
        INFORMATION, WARNING, ERROR, QUESTION
    }

    /**
     * Keys come from computeDialogKey or computeProgressKey. An entry is added only after show()
     * succeeds and is removed by that dialog's dismiss listener.
     */
    private val dialogs = HashMap<Int, Dialog>()

    /**
     * One positive button and no negative one. A null label falls back to the OK string resource.
     */
    fun showDialogWithButton(dialogType: DialogType, title: String?, msg: String?, positiveButton: String?, positiveButtonClickListener: DialogInterface.OnClickListener?, popupView: View?): AlertDialog? {
        return buildDialog(dialogType, title, msg, positiveButton, positiveButtonClickListener, null, null, null, null, null, cancelable = false, exitApp = false, reRunOldSet = false, popupView)
    }

    /**
     * Adds a negative button. A null negativeButton label leaves it out, as in the one-button
     * form.
     */
    fun showDialogWithTwoButtons(dialogType: DialogType, title: String?, msg: String?, positiveButton: String?, positiveButtonClickListener: DialogInterface.OnClickListener?, negativeButton: String?, negativeButtonClickListener: DialogInterface.OnClickListener?, popupView: View?): AlertDialog? {
        return buildDialog(dialogType, title, msg, positiveButton, positiveButtonClickListener, negativeButton, negativeButtonClickListener, null, null, null, cancelable = false, exitApp = false, reRunOldSet = false, popupView)
    }

    /**
     * The neutral button is added only when its label is non-null.
     */
    fun showDialogWithThreeButtons(dialogType: DialogType, title: String?, msg: String?, positiveButton: String?, positiveButtonClickListener: DialogInterface.OnClickListener?, negativeButton: String?, negativeButtonClickListener: DialogInterface.OnClickListener?, neutralButton: String?, neutralButtonClickListener: DialogInterface.OnClickListener?, popupView: View?): AlertDialog? {
        return buildDialog(dialogType, title, msg, positiveButton, positiveButtonClickListener, negativeButton, negativeButtonClickListener, neutralButton, neutralButtonClickListener, null, cancelable = false, exitApp = false, reRunOldSet = false, popupView)
    }

    /**
     * Shows only the default OK button with a null listener, so tapping it just closes the dialog.
     */
    fun showSimpleDialog(dialogType: DialogType, title: String?, msg: String?): AlertDialog? {
        return buildDialog(dialogType, title, msg, null, null, null, null, null, null, null, cancelable = false, exitApp = false, reRunOldSet = false, null)
    }

    /** This object under the names Java callers reach it by: `DialogHelper.Notifier.show...`. */
    @JvmField
    val Notifier: DialogHelper = this

    /**
     * Same as showSimpleDialog.
     */
    fun showMessage(dialogType: DialogType, title: String?, msg: String?): AlertDialog? = showSimpleDialog(dialogType, title, msg)

    /**
     * Same as showSimpleDialog.
     */
    fun showAlert(dialogType: DialogType, title: String?, msg: String?): AlertDialog? = showSimpleDialog(dialogType, title, msg)

    /**
     * Same as showSimpleDialog.
     */
    fun show(dialogType: DialogType, title: String?, msg: String?): AlertDialog? = showSimpleDialog(dialogType, title, msg)

    /** A simple dialog whose title is a string resource id ("@string/..."). */
    fun showDialogWithTitle(dialogType: DialogType, titleId: String, msg: String?): AlertDialog? =
        showSimpleDialog(dialogType, ResourceManager.getInstance().getString(titleId), msg)

    /**
     * Same as showDialogWithButton.
     */
    fun showDialog(dialogType: DialogType, title: String?, msg: String?, positiveButton: String?, positiveButtonClickListener: DialogInterface.OnClickListener?, popupView: View?): AlertDialog? =
        showDialogWithButton(dialogType, title, msg, positiveButton, positiveButtonClickListener, popupView)

    /**
     * Same as showDialogWithButton. It has no negative button, despite the name.
     */
    fun showConfirm(dialogType: DialogType, title: String?, msg: String?, positiveButton: String?, positiveButtonClickListener: DialogInterface.OnClickListener?, popupView: View?): AlertDialog? =
        showDialogWithButton(dialogType, title, msg, positiveButton, positiveButtonClickListener, popupView)

    /**
     * Once the dialog is dismissed, its listener finishes the activity and calls System.exit(0).
     */
    fun showExitDialog(dialogType: DialogType, title: String?, msg: String?): AlertDialog? {
        return buildDialog(dialogType, title, msg, null, null, null, null, null, null, null, cancelable = false, exitApp = true, reRunOldSet = false, null)
    }

    /**
     * Once the dialog is dismissed, its listener evaluates a new ExpressionEvaluator built on the
     * ActionHandler instance.
     */
    fun showRestartDialog(dialogType: DialogType, title: String?, msg: String?): AlertDialog? {
        return buildDialog(dialogType, title, msg, null, null, null, null, null, null, null, cancelable = false, exitApp = false, reRunOldSet = true, null)
    }

    // Returns the already shown dialog with the same content if it belongs to the current activity.
    private fun buildDialog(type: DialogType, msgTitle: String?, msgBody: String?, positiveButton: String?, positiveButtonClickListener: DialogInterface.OnClickListener?, negativeButton: String?, negativeButtonClickListener: DialogInterface.OnClickListener?, neutralButton: String?, neutralButtonClickListener: DialogInterface.OnClickListener?, titleIcon: Drawable?, cancelable: Boolean, exitApp: Boolean, reRunOldSet: Boolean, dialogPopupView: View?): AlertDialog? {
        val title: String?
        var body: String? = null
        // Html.fromHtml drops markup, so a title of "<b>Saved</b>" becomes "Saved".
        if (msgTitle != null) {
            title = Html.fromHtml(msgTitle).toString()
        } else {
            // Only the WARNING default comes from a string resource. The other three are fixed
            // English words.
            title = when(type) {
                DialogType.INFORMATION -> "INFORMATION"
                DialogType.ERROR -> "ERROR"
                DialogType.WARNING -> ResourceManager.getInstance().loadString("@string/\$msgBoxTitleWarning")
                DialogType.QUESTION -> "QUESTION"
            }
        }
        // A null body stays null, so the dialog shows no message text.
        if (msgBody != null) {
            body = Html.fromHtml(msgBody).toString()
        }
        val applicationContext = ObrolioLauncherApplication.getAppContext()
        // With no context nothing is shown and null is returned. A notification is posted only for
        // dialogs without a negative button, so two-choice dialogs are dropped silently.
        if (applicationContext == null) {
            if (negativeButton == null) {
                NotificationPoster.postNotification(type, title, body)
            }
            return null
        }
        // Listeners, the neutral button, the type, the icon and the view are not part of the key.
        // Title "A" with everything else null hashes the string "Anullnullnull".
        val dialogKey = computeDialogKey(title ?: "", body, positiveButton, negativeButton)
        if (dialogs[dialogKey] != null) {
            val dialog = dialogs[dialogKey]
            // An entry is reused only if its owner is the current context. An entry left from
            // another activity is overwritten when the new dialog is shown.
            if (dialog?.ownerActivity == ObrolioLauncherApplication.getAppContext()) {
                return dialogs[dialogKey] as AlertDialog
            }
        }
        // The dialog is built on the current context with the app's Material dialog style.
        val builder = MaterialAlertDialogBuilder(ObrolioLauncherApplication.getAppContext(), R.style.MaterialAlertDialogStyle)
        builder.setTitle(title)
        builder.setMessage(body)
        // Every caller here passes a null titleIcon, so the icon always follows the type.
        if (titleIcon != null) {
            builder.setIcon(titleIcon)
        } else {
            when (type) {
                DialogType.INFORMATION -> builder.setIcon(android.R.drawable.ic_dialog_info)
                DialogType.ERROR -> builder.setIcon(R.drawable.indicator_input_error)
                DialogType.WARNING -> builder.setIcon(android.R.drawable.ic_dialog_alert)
                DialogType.QUESTION -> builder.setIcon(android.R.drawable.ic_menu_help)
            }
        }
        if (dialogPopupView != null) {
            builder.setView(dialogPopupView)
        }
        // Every caller passes false, so back presses and outside taps do not close the dialog;
        // only a button does.
        builder.setCancelable(cancelable)
        // Every alert therefore has a positive button, labelled from the OK string resource when
        // the caller gives none.
        val ok_button_str = if (positiveButton == null) ResourceManager.getInstance().loadString("@string/\$msgBoxErrorDialogOk") else positiveButton
        builder.setPositiveButton(ok_button_str, positiveButtonClickListener)
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, negativeButtonClickListener)
        }
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, neutralButtonClickListener)
        }
        // Creation, owner, listener and show all run inside the block passed to MainThreadRunner.
        // The block's last value, alertDialog, becomes the result that is cast at the return.
        val dialog = MainThreadRunner().runBlockOnMain {
            val alertDialog = builder.create()
            // Throws ClassCastException if the current context is not an Activity.
            alertDialog.setOwnerActivity(ObrolioLauncherApplication.getAppContext() as Activity)
            // The key is removed first so that a later identical request builds a fresh dialog.
            // exitApp is checked before reRunOldSet, so it wins when both are set.
            alertDialog.setOnDismissListener {
                dialogs.remove(dialogKey)
                if (exitApp) {
                    if (ObrolioLauncherApplication.getAppContext() != null) {
                        (ObrolioLauncherApplication.getAppContext() as Activity).finish()
                    }
                    // The process exits even when no context is left to finish.
                    System.exit(0)
                } else if (reRunOldSet) {
                    // Evaluation starts from the ActionHandler instance with both arguments null.
                    val headStack = ActionHandler.getInstance()
                    ExpressionEvaluator(headStack).evaluate(null, null)
                }
            }
            // show() can throw, for example when the activity window is gone. The failure is
            // logged, the dialog is not stored, and the unshown dialog is still returned.
            try {
                alertDialog.show()
                // Stored only after a successful show, so a failed dialog is never reused.
                dialogs[dialogKey] = alertDialog
                Logger.log(Logger.LogCategory.INFO, TAG, "showDialog(): $title : $body")
            } catch (ex: Exception) {
                Logger.log(Logger.LogCategory.EXCEPTION, TAG, "showDialog() EXCEPTION!: $title : $body")
                ex.printStackTrace()
            }
            alertDialog
        }
        return dialog as AlertDialog?
    }

    /**
     * Yes sets BackupManager.restoreEnabledCache to true and No sets it to false; neither button
     * does anything else. The call's return value is ignored.
     */
    fun showRestoreDialog() {
        val yesOnClickListener = DialogInterface.OnClickListener { di, i ->
            try {
                BackupManager.restoreEnabledCache = true
            } catch (ex : Exception) {
                ex.printStackTrace()
            }
        }
        val noOnClickListener = DialogInterface.OnClickListener { di, i -> BackupManager.restoreEnabledCache = false }
        buildDialog(DialogType.QUESTION, ResourceManager.getInstance().loadString("@string/\$msgBoxRestorationDialogTitle"), ResourceManager.getInstance().loadString("@string/\$msgBoxRestorationDialogMessage"), ResourceManager.getInstance().loadString("@string/\$msgBoxRestorationDialogYes"), yesOnClickListener, ResourceManager.getInstance().loadString("@string/\$msgBoxRestorationDialogNo"), noOnClickListener, null, null, null, cancelable = false, exitApp = false, reRunOldSet = false, null)
    }

    /**
     * "Now" deploys the named configuration archive, shows a success toast, resets the resource
     * cache and finishes the layout activity. "Later" just closes the dialog.
     */
    fun showUpdateDialog(configSetName: String, appName: String, appVersion: String) {
        val yesOnClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { di, i ->
            try {
                // For configSetName "main" this locates "main.zip".
                val rstCfgArchive: File = AppStorage.fileLocator().locate("$configSetName.zip")
                ConfigurationSetHandler.deployArchive(rstCfgArchive, configSetName, false, false)
                // Kept in its own try so that a toast failure does not stop the cache reset and
                // the activity finish.
                try {
                    val currentActivity = StorageHandler.getInstance().context
                    // The toast appears only when the stored context is an Activity that is not
                    // destroyed.
                    if (currentActivity is Activity && !currentActivity.isDestroyed) {
                        val toastMessage = ResourceManager.getInstance().loadString("@string/\$updateDialogSuccess")
                        // The format string takes appName first and appVersion second.
                        val formattedString = String.format(toastMessage, appName, appVersion)
                        ToastHelper.showToast(currentActivity, "@string/\$updateDialogSuccess", formattedString, Toast.LENGTH_LONG)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                // Runs clear, reset and trim on the cache, in that order, after the archive is
                // deployed.
                ResourceCache.cache().clear()
                ResourceCache.cache().reset()
                ResourceCache.cache().trim()
                // A context that is not a LayoutActivity throws here. The outer catch prints the
                // stack trace, and the archive stays deployed.
                val currentActivity = StorageHandler.getInstance().context as LayoutActivity
                currentActivity.finishActivity()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        val format = ResourceManager.getInstance().loadString("@string/\$updateDialogMessage")
        val message = String.format(format, appName, appVersion)
        // The "Later" button has a null listener, so it only closes the dialog.
        buildDialog(DialogType.INFORMATION,
            ResourceManager.getInstance().loadString("@string/\$updateDialogTitle"),
            message,
            ResourceManager.getInstance().loadString("@string/\$updateDialogButtonNow"),
            yesOnClickListener,
            ResourceManager.getInstance().loadString("@string/\$updateDialogButtonLater"),
            null,
            null,
            null,
            null,
            cancelable = false,
            exitApp = false,
            reRunOldSet = false,
            null)
        // Logged whether or not the dialog was shown, with HTML removed and newlines turned into
        // spaces so the entry fits on one line.
        val logMessage = String.format(ResourceManager.getInstance().loadString("@string/\$updateDialogMessage"), appName, appVersion)
        Logger.log(Logger.LogCategory.INFO, TAG, "showUpdateDialog(): " + Html.fromHtml(logMessage).toString().replace("\n", " "))
    }

    /**
     * Returns a dialog already shown for the same key, a new dialog (even if show() failed), or
     * null when there is no context or setup throws.
     */
    fun showProgressDialog(message: String, theme: Int, indeterminate: Boolean, progress: Int, max: Int, listener: View.OnClickListener?): ProgressDialog? {
        try {
            if(ObrolioLauncherApplication.getAppContext() == null) {
                Logger.log(Logger.LogCategory.EXCEPTION, TAG, "showProgressDialog(): context is NULL!")
                return null
            }
            // progress, max and the listener are not part of the key. A repeat call with the same
            // message therefore returns the existing dialog without applying the new values.
            // ("Loading", 5, true) hashes "Loading5true".
            val dialogKey = computeProgressKey(message, theme, indeterminate)
            if (dialogs[dialogKey] != null) {
                val dialog = dialogs[dialogKey]
                if (dialog?.ownerActivity == ObrolioLauncherApplication.getAppContext()) {
                    return dialogs[dialogKey] as ProgressDialog
                }
            }
            val progressDialog = ProgressDialog(ObrolioLauncherApplication.getAppContext(), theme)
            progressDialog.setOwnerActivity(ObrolioLauncherApplication.getAppContext() as Activity)
            progressDialog.setOnDismissListener { dialogs.remove(dialogKey) }
            // Literal backslash-n sequences in the message become real line breaks.
            progressDialog.setMessage(message.replace("\\n", "\n"))
            progressDialog.setIndeterminate(indeterminate)
            // A progress of 1 out of 1 is shown as 0 out of 1. updateProgress applies the same
            // rule.
            if (max == 1 && progress == 1) {
                progressDialog.setMax(max)
                progressDialog.setProgress(0)
            } else {
                progressDialog.setMax(max)
                progressDialog.setProgress(progress)
            }
            progressDialog.setCancelable(false)
            // A cancel button appears only when a listener is given, labelled from a string
            // resource.
            if (listener != null) {
                val s = ResourceManager.getInstance().loadString("@string/\$photoServiceCancelDialog")
                progressDialog.setButton(s, listener)
            }
            Logger.log(Logger.LogCategory.INFO, TAG, "showProgressDialog(): $message")
            // A failed show() leaves the dialog out of the map, but the code after the catch still
            // returns it.
            try {
                progressDialog.show()
                dialogs[dialogKey] = progressDialog
                return progressDialog
            } catch (ex: Exception) {
                ex.printStackTrace()
                Logger.log(Logger.LogCategory.EXCEPTION, TAG, "showProgressDialog() EXCEPTION!: $message")
            }
            return progressDialog
        } catch (ex: Exception) {
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "showProgressDialog() EXCEPTION!: $message")
            ex.printStackTrace()
            return null
        }
    }

    /**
     * Returns true only when this call dismissed the dialog. A null dialog, a destroyed activity
     * or a dialog not on screen gives false.
     */
    fun dismissProgressDialog(progressDialog: ProgressDialog?): Boolean {
        if (progressDialog != null) {
            try {
                // The cast to Activity can throw too, and that sends control to the retry path.
                if ((ObrolioLauncherApplication.getAppContext() as Activity).isDestroyed || !progressDialog.isShowing) {
                    return false
                }
                progressDialog.dismiss()
                return true
            } catch (ex: Exception) {
                // On failure, retry on the main thread after two seconds.
                CoroutineScope(Dispatchers.IO).launch {
                    // The delay runs on the main dispatcher without blocking it. The retry's
                    // result is ignored, and a retry that throws again schedules one more, so
                    // attempts repeat every two seconds.
                    withContext(Dispatchers.Main) {
                        delay(2000)
                        dismissProgressDialog(progressDialog)
                    }
                }
            }
        }
        return false
    }

    /**
     * Progress and max only grow, and max is raised to at least progress. From 40/100, a call with
     * (30, 80) keeps 40/100, and (150, 100) gives 150/150.
     */
    fun updateProgress(progressDialog: ProgressDialog?, progress: Int, max: Int) {
        var progress = progress
        var max = max
        if (progressDialog == null) {
            return
        }
        if (progress < progressDialog.getProgress()) {
            progress = progressDialog.getProgress()
        }
        if (max < progressDialog.getMax()) {
            max = progressDialog.getMax()
        }
        if (progress > max) {
            max = progress
        }
        // Shows 1 of 1 as 0 of 1, matching showProgressDialog. Starting from 0/1, a call with (1,
        // 1) leaves the bar at 0/1.
        if (max == 1 && progress == 1) {
            progress = 0
            max = 1
        }
        // Max is set before progress so that the new progress is set against the updated maximum.
        progressDialog.setMax(max)
        progressDialog.setProgress(progress)
    }

    /**
     * Yes opens the system location source settings from the current context; No only closes the
     * dialog. Errors from startActivity are caught and printed.
     */
    fun showGpsDialog() {
        val yesOnClickListener = DialogInterface.OnClickListener { di, i ->
            try {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                ObrolioLauncherApplication.getAppContext().startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        buildDialog(DialogType.INFORMATION, ResourceManager.getInstance().loadString("@string/\$msgBoxGpsModuleDialogTitle"), ResourceManager.getInstance().loadString("@string/\$msgBoxGpsModuleDialogMessage"), ResourceManager.getInstance().loadString("@string/\$msgBoxGpsModuleDialogYes"), yesOnClickListener, ResourceManager.getInstance().loadString("@string/\$msgBoxGpsModuleDialogNo"), null, null, null, null, cancelable = false, exitApp = false, reRunOldSet = false, null)
    }

    /**
     * Continue clears the handler's active state and then runs its pending actions against the
     * given view.
     */
    fun showBreakPointDialog(view : View, glEvHandler : ActionHandler, breakPointTag: String) {
        val continueOnClickListener = DialogInterface.OnClickListener { di, i ->
            Handler().post(Runnable {
                val activity: Activity? = LayoutActivity.instance
                activity?.runOnUiThread {
                    glEvHandler.clearActive()
                    if (glEvHandler.pendingActions != null) {
                        // The pending actions are copied and the field is nulled before they run.
                        // Actions queued while they execute are therefore kept, not cleared
                        // afterwards.
                        val actions = ActionList(glEvHandler.pendingActions)
                        glEvHandler.pendingActions = null
                        glEvHandler.executeActions(actions, view)
                    }
                }
            })
        }
        val message: String

        // A non-empty tag is put in front on its own line. "loop1" gives "(loop1)\n" followed by
        // the message resource.
        if (breakPointTag == "") {
            message = ResourceManager.getInstance().loadString("@string/\$msgBoxBreakPointDialogMessage")
        } else {
            message = "($breakPointTag)\n" + ResourceManager.getInstance().loadString("@string/\$msgBoxBreakPointDialogMessage")
        }

        buildDialog(DialogType.INFORMATION, ResourceManager.getInstance().loadString("@string/\$msgBoxBreakPointDialogTitle"), message, ResourceManager.getInstance().loadString("@string/\$msgBoxBreakPointDialogContinue"), continueOnClickListener, null, null, null, null, null, cancelable = false, exitApp = false, reRunOldSet = false, null)
    }

    /**
     * Different content can produce the same key. A title of "ab" with body "c" joins to the same
     * string as title "a" with body "bc", so both count as one dialog.
     */
    private fun computeDialogKey(title: String, body: String?, positiveButton: String?, negativeButton: String?): Int {
        return (title + body + positiveButton + negativeButton).hashCode()
    }

    /**
     * It is public, so callers can work out the map key for a progress dialog. It is built the
     * same way as the alert key.
     */
    fun computeProgressKey(message: String, theme: Int, indeterminate: Boolean): Int {
        return (message + theme + indeterminate).hashCode()
    }
}
