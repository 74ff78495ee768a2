package com.obrolio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The HOME activity of kiosk mode. It keeps the name of the app that is open (set by LayoutActivity)
 * and, each time it comes to the front, opens that app again through StartActivity.
 */
public class KioskActivity extends Activity {

    public static KioskActivity instance;

    private static String currentAppName;

    public static String getCurrentAppName() {
        return currentAppName;
    }

    public static void setCurrentAppName(String appName) {
        currentAppName = appName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, StartActivity.class);
        intent.setAction(StartActivity.LAUNCH_ACTION);
        if (currentAppName != null) {
            intent.putExtra(Intent.EXTRA_TEXT, currentAppName);
        }
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
