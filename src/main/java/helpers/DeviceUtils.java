package helpers;

import android.content.Context;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.services.KioskService;

/**
 * Device-level decisions of LayoutActivity.
 */
public class DeviceUtils {

    /**
     * On a kiosk device the launcher is the home app and its kiosk service lives in this process,
     * so the process is not killed when LayoutActivity is destroyed; elsewhere it is.
     */
    public static boolean keepsProcessAlive() {
        Context context = ObrolioLauncherApplication.getInstance();
        return context != null && KioskService.isKioskModeEnabled(context);
    }
}
