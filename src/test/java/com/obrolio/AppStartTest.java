/*
 * Starts the app once from scratch and checks that the $defaultApp launcher app is the active app,
 * has its resources and start.xml on disk, and shows its login screen.
 */
package com.obrolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrolio.activities.LayoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.resources.ResourceUtils;
import files.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartDeploysTheLauncherAppAndShowsItsLoginScreen() throws Exception {
        LayoutActivity activity = AppRun.start();

        assertEquals("$defaultApp", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        assertTrue(ResourceUtils.hasAppResources("$defaultApp"));
        assertTrue(AppStorage.fileLocator.getAppDir().child("start.xml").exists());
        assertTrue(activity.findViewById(R.id.bLogin).isShown());
        assertTrue(activity.hasLoginWidget());
        // The view tree is both the failure message and the text searched, so a miss prints the
        // whole screen.
        assertTrue(AppRun.viewTree(activity.getWindow().getDecorView()), AppRun.viewTree(activity.getWindow().getDecorView()).contains("Obrolio Launcher"));
    }
}
