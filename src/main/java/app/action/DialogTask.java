/*
 * Holds everything needed to show an information dialog later and route its click back;
 * DialogListener reads the evaluator, item label, item value, parent action and view from these
 * final fields.
 */
package app.action;

import android.view.View;

import app.model.ActionSet;
import app.diagnostics.DialogHelper;

import com.obrolio.ObrolioLauncherApplication;

class DialogTask implements Runnable {
    final ExpressionEvaluator expressionEvaluator;
    final String title;
    final String message;
    final String button;
    final String itemLabel;
    final String itemValue;
    final ActionSet parentAction;
    final View view;

    DialogTask(ExpressionEvaluator expressionEvaluator, String title, String message, String button, String itemLabel, String itemValue, ActionSet parentAction, View view) {
        this.expressionEvaluator = expressionEvaluator;
        this.title = title;
        this.message = message;
        this.button = button;
        this.itemLabel = itemLabel;
        this.itemValue = itemValue;
        this.parentAction = parentAction;
        this.view = view;
    }

    @Override
    public void run() {
        // The dialog is shown only while the application reports itself active; otherwise this run
        // ends with no dialog and so no callback.
        if (ObrolioLauncherApplication.isAppActive()) {
            // A new DialogListener wraps this task, so a click builds its callback from these same
            // fields.
            DialogHelper.INSTANCE.showDialog(DialogHelper.DialogType.INFORMATION, this.title, this.message, this.button, new DialogListener(this), null);
        }
    }
}
