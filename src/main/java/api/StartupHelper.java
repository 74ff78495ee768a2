package api;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage.ConfigurationSetHandler;

import app.resources.ResourceUtils;

/**
 * Runs before LayoutActivity loads its first screens: when the current app has no resources on
 * disk (LayoutActivity has just set the flag), the app is deployed from the archive the APK ships
 * in its assets as {@code <appId>.zip} - on a fresh device this installs the launcher's own
 * screens, {@code $defaultApp}.
 */
public class StartupHelper {

    public static void start(LayoutActivity activity) {
        if (!ObrolioLauncherApplication.isResourcesMissing()) {
            return;
        }
        String appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        ConfigurationSetHandler.deployFromAssets(appId, false);
        ObrolioLauncherApplication.setResourcesMissing(!ResourceUtils.hasAppResources(appId));
    }
}
