package app.actions;

import android.view.View;

import app.action.ExpressionEvaluator;
import app.action.ExpressionEvaluator.ServiceKind;

import logging.Logger;

import com.obrolio.activities.LayoutActivity;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import app.model.ActionSet;

/**
 * Dispatches timer actions against the per-name timer registry that WidgetDataChangeRegistry holds under
 * ServiceKind.TIMER. A timer counts as running once its name is in that map, whether or not it has
 * been started.
 */
public abstract class TimerActionHandler {

    private static final String TAG = "d5.y";

    /**
     * Handles an action on a timer.
     * 
     * @param view
     *            the parent view of the action
     * @param expressionEvaluator
     *            an instance of the expression evaluator
     * @param allVars
     *            the variables map
     * @param action
     *            the action to be performed on the timer
     * @param parameters
     *            the parameters
     * @param timerName
     *            the timer name
     */
	public static void handleAction(View view, ExpressionEvaluator expressionEvaluator, HashMap allVars, TimerAction action, String parameters, String timerName) {

		// A null action, as TimerAction.fromValue returns for an unknown value, makes this switch
		// throw NullPointerException.
		switch (action) {
            case START: {
                // Starting a name that is already registered does nothing, so start2 is never
                // called twice on one registered timer.
                if (!isTimerRunning(timerName)) {
                    getOrCreateTimer(view, expressionEvaluator, timerName).start2();
                }
                break;
            }
            case STOP: {
                if (isTimerRunning(timerName)) {
                    TimerService service = getOrCreateTimer(view, expressionEvaluator, timerName);
                    service.stop();
                    service.release();
                    // The entry is still in the map here unless stop or release removed it, and
                    // callbacks are cleared only in that case. The map entry is removed afterwards
                    // either way.
                    if (!isTimerRunning(timerName)) {
                        WidgetDataChangeRegistry.getInstance().getExtras().clear();
                        Logger.log(Logger.LogCategory.SERVICE, TAG, "Timer service stopped and all listeners cleared.");
                    }
                    ((Map) WidgetDataChangeRegistry.getInstance().getDataMap().get(ServiceKind.TIMER)).remove(timerName);
                }
                break;
            }
            case TRIGGER: {
                if (isTimerRunning(timerName)) {
                    // Parameters must be "variable,action" and extra fields are ignored, e.g.
                    // "v1,act2,x" sends "v1,act2". Fewer than two fields throws
                    // ArrayIndexOutOfBoundsException.
                    String vName = parameters.split(",")[0];
                    String actionName = parameters.split(",")[1];
                    ActionSet actionSet = new ActionSet();
                    actionSet.setName("gn:act_trigger");
                    actionSet.setParameters(vName + "," + actionName);
                    // The action set is paired with the view LayoutActivity currently shows, not
                    // with the view passed in.
                    getTimer(timerName).deliverResult(new AbstractMap.SimpleEntry<>(LayoutActivity.instance.getCurrentViewId(), actionSet));
                }
                break;
            }
            case INTERVAL: {
                if (isTimerRunning(timerName)) {
                    // A non-numeric value throws NumberFormatException and leaves the interval
                    // unchanged.
                    long interval = Long.parseLong(parameters);
                    getTimer(timerName).setInterval(interval);
                }
                break;
            }
		}
	}

    /**
	 * Gets an existing timer.
	 * 
	 * @param timerName
	 *            the timer name
	 * @return then timer service
	 */
	private static TimerService getTimer(String timerName) {
        // Returns null when there is no registry, no timer map or no entry for this name.
        TimerService timer = null;
        if (WidgetDataChangeRegistry.getInstance().getDataMap() != null
                && WidgetDataChangeRegistry.getInstance().getDataMap().get(ServiceKind.TIMER) != null) {
            timer = (TimerService) ((Map) WidgetDataChangeRegistry.getInstance().getDataMap().get(ServiceKind.TIMER)).get(timerName);
        }

        return timer;
	}

    /**
	 * Gets and existing timer, creates a new one if none exists.
	 * 
	 * @param view
	 *            the parent view
	 * @param expressionEvaluator
	 *            instance of the expression evaluator
	 * @param timerName
	 *            the timer to be checked
	 * @return the requested timer
	 */
	private static TimerService getOrCreateTimer(View view, ExpressionEvaluator expressionEvaluator, String timerName) {

        if (WidgetDataChangeRegistry.getInstance().getDataMap() == null) {
            Logger.log(Logger.LogCategory.SERVICE, TAG, "Currently no services are running, instancing services.");
            WidgetDataChangeRegistry.getInstance().setDataMap(new HashMap<>());
        }
        if (WidgetDataChangeRegistry.getInstance().getDataMap().get(ServiceKind.TIMER) == null
                || ((Map) WidgetDataChangeRegistry.getInstance().getDataMap().get(ServiceKind.TIMER)).get(timerName) == null) {
            TimerService timer = new TimerService(LayoutActivity.instance, view, timerName);
            if (WidgetDataChangeRegistry.getInstance().getDataMap() == null) {
                WidgetDataChangeRegistry.getInstance().setDataMap(new HashMap<>());
            }
            Map subServices = new HashMap<>();

            // The first timer also creates the TIMER sub-map. Later timers are added to the
            // existing one.
            if (WidgetDataChangeRegistry.getInstance().getDataMap().get(ServiceKind.TIMER) == null) {
                subServices.put(timerName, timer);
                WidgetDataChangeRegistry.getInstance().getDataMap().put(ServiceKind.TIMER, subServices);
            } else {
                ((Map) WidgetDataChangeRegistry.getInstance().getDataMap().get(ServiceKind.TIMER)).put(timerName, timer);
            }
        }
        // Reads back from the registry, so the caller gets whatever is now stored under this name.
        return getTimer(timerName);
	}

    /**
     * Checks if timer is started to avoid null pointers.
     *
     * @param timerName
     *            the timer to be checked
     * @return true if it exists false otherwise
     */
    private static boolean isTimerRunning(String timerName) {
        // Every false result is logged, including the routine check made before START.
        if (WidgetDataChangeRegistry.getInstance().getDataMap() == null
                || WidgetDataChangeRegistry.getInstance().getDataMap().get(ServiceKind.TIMER) == null
                || ((Map) WidgetDataChangeRegistry.getInstance().getDataMap().get(ServiceKind.TIMER)).get(timerName) == null) {
            Logger.log(Logger.LogCategory.SERVICE, TAG, "Service Timer not running");
            return false;
        }
        return true;
    }

    public enum TimerAction {

        START("start"), STOP("stop"), TRIGGER("triggerActionSet"), INTERVAL("interval");

        private final String value;

        TimerAction(String value) {
            this.value = value;
        }

        /**
         * Matches the external value, e.g. "triggerActionSet" gives TRIGGER. Unknown values give
         * null.
         */
        public static TimerAction fromValue(String v) {
            for (TimerAction t : values()) {
                if (t.getValue().equals(v)) {
                    return t;
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    }

}
