/*
 * Runs a block of actions repeatedly while two expressions evaluate to the same text, then posts
 * the follow-up action list to the main thread through ResultPoster. The evaluator's action
 * handler is shared by every pass, and its restoreFlag can end the loop early.
 */
package app.action;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.model.ActionList;
import app.model.ActionSet;

class RepeatTask implements Runnable {
    final ExpressionEvaluator expressionEvaluator;
    final ActionSet action;
    final View view;
    final String leftExpr;
    final String rightExpr;
    final String actionText;
    final ActionList actions;

    RepeatTask(ExpressionEvaluator expressionEvaluator, ActionSet action, View view, String leftExpr, String rightExpr, String actionText, ActionList actions) {
        this.expressionEvaluator = expressionEvaluator;
        this.action = action;
        this.view = view;
        this.leftExpr = leftExpr;
        this.rightExpr = rightExpr;
        this.actionText = actionText;
        this.actions = actions;
    }

    @Override
    public void run() {
        // repeats the actions while both expressions are equal, then runs the follow-up actions on the main thread
        while (ExpressionEvaluator.evaluate(this.action, this.view, this.leftExpr).toString()
                .equals(ExpressionEvaluator.evaluate(this.action, this.view, this.rightExpr).toString())) {
            // The action text is parsed again on each pass, giving fresh ActionSets parented to
            // this action with no for-each options.
            ActionList parsedActions = ActionParser.parse(this.actionText, this.action, null, null);
            ExpressionEvaluator.getActionHandler(this.expressionEvaluator).executeActions(parsedActions, this.view);
            // A set restoreFlag stops looping after the current pass even if the expressions still
            // match.
            if (ExpressionEvaluator.getActionHandler(this.expressionEvaluator).restoreFlag) {
                break;
            }
        }
        // Clearing the shared flag here means a later repeat does not stop at once.
        ExpressionEvaluator.getActionHandler(this.expressionEvaluator).restoreFlag = false;
        // A Handler on the main looper runs the follow-up actions on the main thread.
        new Handler(Looper.getMainLooper()).post(new ResultPoster(this));
    }
}
