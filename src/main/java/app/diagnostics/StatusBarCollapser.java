/*
 * Keeps collapsing the system status-bar panel while active, by calling StatusBarManager's
 * collapsePanels through reflection on a Handler every 100 ms. One shared instance from
 * getInstance holds the reflected method and the status-bar service. startCollapsing schedules the
 * repeating task, and stopCollapsing clears the flag that the task checks before rescheduling
 * itself.
 */
package app.diagnostics;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Method;

public class StatusBarCollapser {
    private static StatusBarCollapser instance;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the instance, so that
     * thread needs one, and every tick runs there.
     */
    public static Handler handler;
    boolean collapsing;

    Method collapseMethod = null;
    Object statusBarService;
    private Runnable collapseRunnable;

    private StatusBarCollapser(Context context) {
        collapsing = false;
        handler = new Handler();

        statusBarService = context.getSystemService("statusbar");

        Class<?> statusbarManager = null;

        try {
            statusbarManager = Class.forName("android.app.StatusBarManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            collapseMethod = statusbarManager.getMethod("collapsePanels");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // Below Android 12 the method is made accessible; run() likewise invokes it only below
        // that level, so on newer devices the loop ticks without collapsing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            collapseMethod.setAccessible(true);
        }
    }

    /**
     * The instance is created from the first Context passed; later contexts are ignored.
     */
    public static StatusBarCollapser getInstance(Context context) {
        if (instance == null) {
            instance = new StatusBarCollapser(context);
        }
        return instance;
    }

    public void startCollapsing() {
        // Calls made while already collapsing do nothing.
        if (!collapsing) {
            collapsing = true;
            if (collapseRunnable != null) {
                handler.removeCallbacks(collapseRunnable);
            }
            collapseRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            collapseMethod.invoke(statusBarService);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // After stopCollapsing, the next tick does not reschedule and clears every
                    // pending callback and message on the shared handler, so the loop ends within
                    // about 100 ms.
                    if (collapsing) {
                        handler.postDelayed(this, 100);
                    }

                    if (!collapsing) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            };
            // The first tick runs after 1 ms.
            handler.postDelayed(collapseRunnable, 1);
        }
    }

    public void stopCollapsing() {
        collapsing = false;
    }
}
