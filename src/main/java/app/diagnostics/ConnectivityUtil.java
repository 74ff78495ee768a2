package app.diagnostics;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * Device facts the app adapts to: the network (connected at all, over Wi-Fi), the launcher's own
 * version, and the screen density, which picks an app's drawable-&lt;density&gt; folder and the
 * scale of an image found in another density's folder.
 */
public final class ConnectivityUtil {

    private static int launcherVersion = -1;
    private static String appVersion;

    private ConnectivityUtil() {
    }

    /** Reads the launcher's version code and name once, while an Application is running. */
    public static void init() {
        Context context = appContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            launcherVersion = info.versionCode;
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** The launcher's version code (sent to the server as launcherVersion), or -1 when unknown. */
    public static int getLauncherVersion() {
        if (appVersion == null) {
            init();
        }
        return launcherVersion;
    }

    /** The launcher's version name, or null when unknown. */
    public static String getAppVersion() {
        if (appVersion == null) {
            init();
        }
        return appVersion;
    }

    /** Whether the device has a connected network. */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The running application (this class is used before and outside any activity). */
    private static Context appContext() {
        return ActivityThread.currentApplication();
    }

    /** Whether the device is connected over Wi-Fi. */
    public static boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static boolean isWifiAvailable() {
        return isWifiConnected();
    }

    /** A byte count for people: "512 B", "1.5 KB", "2.0 MB", "3.1 GB". */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int unit = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
        return String.format(Locale.US, "%.1f %sB", bytes / (double) (1L << (unit * 10)), "KMGTPE".charAt(unit - 1));
    }

    /** The density folders of an app, with the screen density (dpi) each is drawn for. */
    public enum DensityLevel {
        LDPI("ldpi", 120), MDPI("mdpi", 160), HDPI("hdpi", 240), XHDPI("xhdpi", 320),
        XXHDPI("xxhdpi", 480), XXXHDPI("xxxhdpi", 640);

        private final String name;
        private final int dpi;

        DensityLevel(String name, int dpi) {
            this.name = name;
            this.dpi = dpi;
        }

        public String getName() {
            return name;
        }

        public int getDpi() {
            return dpi;
        }

        /** The level of the given name ("hdpi"), or null when there is none. */
        public static DensityLevel fromName(String name) {
            for (DensityLevel level : values()) {
                if (level.name.equalsIgnoreCase(name)) {
                    return level;
                }
            }
            return null;
        }
    }

    /** The density level nearest to the screen's density. */
    public static DensityLevel getDefaultDensity() {
        int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        DensityLevel nearest = DensityLevel.MDPI;
        for (DensityLevel level : DensityLevel.values()) {
            if (Math.abs(level.dpi - dpi) < Math.abs(nearest.dpi - dpi)) {
                nearest = level;
            }
        }
        return nearest;
    }

    public static String getCurrentDensityName() {
        return getDefaultDensity().getName();
    }

    /**
     * How much an image drawn for the named density must be scaled to show at the screen's
     * density level, for example 2 for an "mdpi" image on an "xhdpi" screen; 1 for an unknown name.
     */
    public static float getScaleForDensity(String densityName) {
        DensityLevel level = DensityLevel.fromName(densityName);
        return level == null ? 1f : (float) getDefaultDensity().dpi / level.dpi;
    }
}
