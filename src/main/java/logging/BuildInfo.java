/*
 * Builds one log line naming the launcher version and the device, shaped as "Launcher
 * <versionName> (<versionCode>), Android <release> (SDK <level>), <maker> <model>". The version is
 * looked up through the context that Logger.setup stored.
 */
package logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/** The launcher's version and the device it runs on, for the log. */
public final class BuildInfo {

    private BuildInfo() {
    }

    public static String describe() {
        // Stays "unknown" when Logger.setup has not run yet, so the line can still be built before
        // the logger has a context.
        String version = "unknown";
        Context context = Logger.getContext();
        if (context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = info.versionName + " (" + info.getLongVersionCode() + ")";
            } catch (PackageManager.NameNotFoundException e) {
                version = "not installed";
            }
        }
        return "Launcher " + version + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + "), "
                + Build.MANUFACTURER + " " + Build.MODEL;
    }
}
