/*
 * Runs a DelayedRunnable's stored actions through its ActionHandler, for its view.
 */
package app.action;

class ActionPostRunnable implements Runnable {

    final DelayedRunnable runnable;

    ActionPostRunnable(DelayedRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.handler.executeActions((runnable.actions), runnable.view);
    }
}
