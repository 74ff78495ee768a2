package com.obrolio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import androidx.startup.InitializationProvider;

/**
 * Does the device's part of a start under Robolectric: the manifest's start-up provider runs
 * before the launcher activity, StartActivity hands on to LayoutActivity, and the main looper runs
 * until the layout loader thread has shown the first screen.
 */
public final class AppRun {

    private AppRun() {
    }

    public static LayoutActivity start() throws InterruptedException {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.obrolio.androidx-startup");
        Robolectric.buildActivity(StartActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LayoutActivity activity = Robolectric.buildActivity(LayoutActivity.class, next).setup().get();
        for (int i = 0; i < 100 && activity.findViewById(R.id.bLogin) == null; i++) {
            idle(100);
        }
        return activity;
    }

    /** Runs the main looper for the given time, giving background threads the same time. */
    public static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    public static String viewTree(View view) {
        StringBuilder out = new StringBuilder();
        viewTree(view, "", out);
        return out.toString();
    }

    private static void viewTree(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            out.append(" #").append(view.getId());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                viewTree(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
