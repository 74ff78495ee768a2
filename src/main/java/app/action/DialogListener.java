/*
 * Answers a dialog click by building a callback action from the owning DialogTask's fields and
 * handing it to that task's evaluator with the task's view.
 */
package app.action;

import android.content.DialogInterface;

import app.model.ActionSet;

class DialogListener implements DialogInterface.OnClickListener {
    final DialogTask dialogTask;

    DialogListener(DialogTask dialogTask) {
        this.dialogTask = dialogTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActionSet callbackAction = new ActionSet();
        callbackAction.setName("singleChoiceDialogCallback");
        // The value joins the stored item label and item value with a comma, so label "Red" and
        // value "1" give "Red,1".
        callbackAction.setValue(this.dialogTask.itemLabel + "," + this.dialogTask.itemValue);
        // Links the callback to the action that raised the dialog.
        callbackAction.setParent(this.dialogTask.parentAction);
        DialogTask dialogTask = this.dialogTask;
        dialogTask.expressionEvaluator.handleAction(callbackAction, dialogTask.view);
    }
}
