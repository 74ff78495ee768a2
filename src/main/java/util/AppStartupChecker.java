package util;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;

import api.StartupHelper;
import app.resources.ResourceUtils;

/**
 * Whether the current app has been started, that is, its files are deployed so that its screens
 * can be shown; GnLogin checks this before a login and an automatic login.
 */
public class AppStartupChecker {

    public static boolean isAppStarted(LayoutActivity activity, String appId) {
        return ResourceUtils.hasAppResources(appId);
    }

    /** Deploys the current app when its files are missing; true when it is started afterwards. */
    public static boolean ensureAppStarted(LayoutActivity activity) {
        String appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        if (!isAppStarted(activity, appId)) {
            ObrolioLauncherApplication.setResourcesMissing(true);
            StartupHelper.start(activity);
        }
        return isAppStarted(activity, appId);
    }
}
