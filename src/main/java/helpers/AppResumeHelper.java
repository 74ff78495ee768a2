package helpers;

import android.view.View;

import com.obrolio.activities.LayoutActivity;

import app.action.ExpressionEvaluator;

/**
 * Brings the shown screen up to date when LayoutActivity comes back to the foreground: data may
 * have changed while it was paused, so the screen's expressions are applied again.
 */
public class AppResumeHelper {

    public static void resume(LayoutActivity activity) {
        if (activity.pager == null) {
            return;
        }
        View current = activity.pager.getCurrentView();
        if (current != null) {
            ExpressionEvaluator.applyToView(current);
        }
    }
}
