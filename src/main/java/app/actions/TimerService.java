package app.actions;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.AbstractMap;

import app.action.ActionHandler;
import app.model.ActionSet;
import app.service.ServiceBase;
import com.obrolio.activities.LayoutActivity;

/**
 * A named timer of the timer action: while running it ticks every interval milliseconds on the
 * main thread and, on each tick, runs the action set it was given (triggerActionSet) when the
 * screen it was given on is the current one.
 */
public class TimerService extends ServiceBase {

    private final LayoutActivity activity;
    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long interval = 1000;
    private AbstractMap.SimpleEntry<Integer, ActionSet> entry;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!isRunning()) {
                return;
            }
            if (entry != null && activity != null && entry.getKey() == activity.getCurrentViewId()) {
                ActionHandler.getInstance().executeAction(entry.getValue(), view);
            }
            handler.postDelayed(this, interval);
        }
    };

    public TimerService(LayoutActivity activity, View view, String name) {
        super(activity, name == null ? "" : name);
        this.activity = activity;
        this.view = view;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void deliverResult(AbstractMap.SimpleEntry<Integer, ActionSet> entry) {
        this.entry = entry;
    }

    @Override
    public void onStart() {
        handler.postDelayed(tick, interval);
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(tick);
    }
}
