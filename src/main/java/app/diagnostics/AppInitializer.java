package app.diagnostics;

import android.app.Activity;
import android.content.res.Configuration;

import com.obrolio.ObrolioLauncherApplication;

import java.util.Locale;

/**
 * Prepares one of the launcher's activities before it builds its screen: it becomes the context
 * dialogs and toasts are shown in, and its Android resources follow the launcher's language.
 */
public class AppInitializer {

    public static void init(Activity activity) {
        ObrolioLauncherApplication.setAppContext(activity);
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.setLocale(new Locale(ObrolioLauncherApplication.getLocaleCode()));
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    }
}
