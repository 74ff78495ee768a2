/*
 * Runs a RepeatTask's follow-up action list with the task's view through the evaluator's action
 * handler, after RepeatTask posts it to the main thread.
 */
package app.action;

class ResultPoster implements Runnable {
    final RepeatTask repeatTask;
    ResultPoster(RepeatTask repeatTask) {
        this.repeatTask = repeatTask;
    }

    @Override
    public void run() {
        ActionHandler actionHandler = ExpressionEvaluator.getActionHandler(this.repeatTask.expressionEvaluator);
        RepeatTask repeatTask = this.repeatTask;
        actionHandler.executeActions(repeatTask.actions, repeatTask.view);
    }
}
