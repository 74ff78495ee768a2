/*
 * Passes each pre- and post-action callback on to every listener stored in blClasses, after first
 * running the inherited empty BLAdapter body. The loader thus acts as one BLListener standing in
 * for many. With an empty map a callback does nothing, and listeners run in HashMap iteration
 * order, which is not defined.
 */
package com.obrolio.business;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import app.action.ExpressionEvaluator;

import app.model.ActionSet;

public class BLLoader extends BLAdapter {

    private static String TAG = "com.obrolio.business.BLLoader";
    private int orientation;
    /**
     * Listeners keyed by name; a second put with the same key replaces the first, so each name is
     * called once.
     */
    Map<String, BLListener> blClasses = new HashMap<>();
    private static String BUSINESS_LOGIC_JAR;
    public BLLoader(int orientation) {
        this.orientation = orientation;
    }

    public void loadBusinessLogic() {

    }

    @Override
    public <T> void onPostActionExecute(Context context, ExpressionEvaluator eval, View master, ActionSet actionSet, T resultElement) {
        super.onPostActionExecute(context, eval, master, actionSet, resultElement);
        // A listener that throws here ends the loop, so the remaining listeners miss this
        // callback.
        for (Map.Entry<String, BLListener> blEntry: blClasses.entrySet()) {
            blEntry.getValue().onPostActionExecute(context, eval, master, actionSet, resultElement);
        }
    }

    @Override
    public void onPreActionExecute(Context context, ExpressionEvaluator eval, View master, ActionSet actionSet) {
        super.onPreActionExecute(context, eval, master, actionSet);
        for (Map.Entry<String, BLListener> blEntry: blClasses.entrySet()) {
            blEntry.getValue().onPreActionExecute(context, eval, master, actionSet);
        }
    }
}
