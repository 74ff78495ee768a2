package com.obrolio.business;

import android.content.Context;
import android.view.View;

import app.action.ExpressionEvaluator;

import app.model.ActionSet;

public interface BLListener {

    /**
     * Invoked after an action is executed.
     * @param context Android context
     * @param eval Expression evaluator
     * @param master Master component
     * @param actionSet Action set
     * @param resultElement Result of UI expression evaluation.
     * @param <T> Expression evaluation result.
     */
    <T> void onPostActionExecute(Context context, ExpressionEvaluator eval, View master, ActionSet actionSet, T resultElement);

    /**
     * Invoked right before an action is executed.
     * @param context Android context
     * @param eval Expression evaluator
     * @param master Master component
     * @param actionSet Action set
     */
    void onPreActionExecute(Context context, ExpressionEvaluator eval, View master, ActionSet actionSet);
}
