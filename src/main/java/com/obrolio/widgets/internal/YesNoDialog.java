/*
 * Shows a two-button information prompt and turns each button press into an action run against the
 * parent view. The constructor stores the texts, then init resolves the yes and no callback names
 * from the parent view's tag and hands display to DialogHelper with one listener per button. Each
 * listener, when its callback name was found, wraps it in an ActionSet, runs it through the
 * ActionHandler, and dismisses the dialog while the hosting activity is alive.
 */
package com.obrolio.widgets.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.obrolio.storage.StorageHandler;

import app.diagnostics.DialogHelper;
import app.diagnostics.TagUtils;

import app.action.ActionHandler;

import app.model.ActionSet;

public class YesNoDialog extends Dialog {
    private static final String TAG = YesNoDialog.class.getCanonicalName();
    Button btnYes;
    Button btnNo;

    String title;
    String message;
    String yesText;
    String callBackActionSetYes;
    String noText;
    String callBackActionSetNo;
    int orientation;
    View parentView;
    ActionHandler glHandler;

    public YesNoDialog(int orientation, View parentView, ActionHandler glHandler,
                       String title, String message, String yesButtonText, String noButtonText) {

        // The base dialog is built on the context held by the StorageHandler singleton, the same
        // context the listeners later cast to Activity.
        super(StorageHandler.getInstance().getContext());
        this.orientation = orientation;
        this.parentView = parentView;
        this.glHandler = glHandler;
        this.title = title;
        this.message = message;
        this.yesText = yesButtonText;
        this.noText = noButtonText;

        // Runs last so that every field that init and its listeners read is already set.
        init();
    }

    private void getActionSets() {

        // Both names are looked up from the parent view's tag, so parentView must be non-null
        // here; a null result means no callback is bound for that button.
        callBackActionSetYes = TagUtils.resolveCallbackAction("gn:event_afterYesNoDialogYes", parentView.getTag());
        callBackActionSetNo = TagUtils.resolveCallbackAction("gn:event_afterYesNoDialogNo", parentView.getTag());
    }

    private void init() {
        // Callback names are resolved before the dialog is shown, and the listeners read these
        // fields only when a button is pressed.
        getActionSets();
        DialogHelper.INSTANCE.showDialogWithTwoButtons(DialogHelper.DialogType.INFORMATION, title, message, yesText,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no resolved callback the press runs nothing, and this listener does not
                // dismiss the dialog either.
                if (callBackActionSetYes != null) {

                    ActionSet actionSet = new ActionSet();
                    // The event key becomes the set's name, while the resolved callback becomes
                    // the action set it runs.
                    actionSet.setName("gn:event_afterYesNoDialogYes");
                    actionSet.setActionSetName(callBackActionSetYes);
                    glHandler.executeAction(actionSet, parentView);

                    if (dialog != null) {
                        try {
                            // If the context is not an Activity the cast throws, the catch
                            // swallows it, and the dialog is not dismissed here.
                            if (!((Activity) StorageHandler.getInstance().getContext()).isDestroyed()) {
                                dialog.dismiss();
                            }
                        } catch (Exception e) {
                            // the hosting activity may already be gone
                        }
                    }
                }
            }
        }, noText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Mirrors the yes branch, using the no event key and its resolved callback.
                if (callBackActionSetNo != null) {
                    ActionSet actionSet = new ActionSet();
                    actionSet.setName("gn:event_afterYesNoDialogNo");
                    actionSet.setActionSetName(callBackActionSetNo);
                    glHandler.executeAction(actionSet, parentView);

                    if (dialog != null) {
                        try {
                            if (!((Activity) StorageHandler.getInstance().getContext()).isDestroyed()) {
                                dialog.dismiss();
                            }
                        } catch (Exception e) {
                            // the hosting activity may already be gone
                        }
                    }
                }
            }
        }, null);


    }

}
