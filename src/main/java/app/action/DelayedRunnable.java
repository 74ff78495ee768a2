/*
 * Waits 500 ms off the main thread, then posts an ActionPostRunnable to the current
 * LayoutActivity's main looper so the stored actions run there. The current context must be a
 * LayoutActivity, or the cast fails.
 */
package app.action;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import app.model.ActionList;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage.StorageHandler;

class DelayedRunnable implements Runnable {

    final ActionHandler handler;
    final ActionList actions;
    final View view;

    DelayedRunnable(ActionHandler handler, ActionList actions, View view) {
        this.handler = handler;
        this.actions = actions;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // An interrupt only prints its stack trace; the actions are still posted, just sooner.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Context context = StorageHandler.getInstance().getContext();
        Handler postHandler = new Handler(((LayoutActivity) context).getMainLooper());
        postHandler.post(new ActionPostRunnable(this));
    }
}
