package com.obrolio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;

import logging.Logger;

/**
 * The launcher entry: opens the app an intent names (EXTRA_TEXT, "newRootPath" or "appName", as sent
 * by shortcuts, the kiosk service, the app manager and the boot receiver) in LayoutActivity. Without
 * a name the current app stays, which is "$defaultApp" until one is set.
 */
public class StartActivity extends Activity {

    private static final String TAG = StartActivity.class.getName();

    public static final String LAUNCH_ACTION = "com.obrolio.OBROLIO_LAUNCH_ACTION";
    public static final String EXTRA_NEW_ROOT_PATH = "newRootPath";
    public static final String EXTRA_APP_NAME = "appName";

    /** The app id an intent names, or null when it names none. */
    static String appIdOf(Intent intent) {
        if (intent == null) {
            return null;
        }
        for (String key : new String[]{Intent.EXTRA_TEXT, EXTRA_NEW_ROOT_PATH, EXTRA_APP_NAME}) {
            String value = intent.getStringExtra(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = appIdOf(getIntent());
        Logger.log(Logger.LogCategory.ACTIVITY, TAG, "onCreate(): " + appId);
        if (appId != null) {
            ObrolioLauncherApplication.getInstance().setObrolioApp(new ObrolioApp(appId));
        }
        Intent layout = new Intent(this, LayoutActivity.class);
        layout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(layout);
        finish();
    }
}
