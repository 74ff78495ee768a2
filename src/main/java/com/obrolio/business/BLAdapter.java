/*
 * Provides empty bodies for both BLListener callbacks, so a subclass overrides only the hook it
 * needs and can still call super without side effects.
 */
package com.obrolio.business;

import android.content.Context;
import android.view.View;

import app.action.ExpressionEvaluator;

import app.model.ActionSet;

public class BLAdapter implements BLListener {

    @Override
    public <T> void onPostActionExecute(Context context, ExpressionEvaluator eval, View master, ActionSet actionSet, T resultElement) {

    }

    @Override
    public void onPreActionExecute(Context context, ExpressionEvaluator eval, View master, ActionSet actionSet) {

    }
}
