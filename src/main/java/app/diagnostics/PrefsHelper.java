/*
 * Wraps SharedPreferences with read, write, removal and prefix-search helpers for either the app's
 * default preferences or a named private file. It also builds a text dump of the default
 * preferences for bug reports. Each operation first points the shared static prefs field at the
 * chosen file, then reads or edits it. Writes use commit, so they finish before the method
 * returns.
 */
package app.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.obrolio.ObrolioLauncherApplication;

import java.util.Map;
import java.util.Set;

public abstract class PrefsHelper {
    /**
     * A sentinel name: passing it selects the default shared preferences rather than a file with
     * this name.
     */
    public static String defaultPrefsName = "---DEFAULT_PREFERENCES_AG---";

    public static String PASSWORD_CHANGE_SUFFIX = "_lastPasswordChange";


    /**
     * Overwritten by every call, so it reflects only the file of the most recent operation. It
     * must not be used before selectPrefs has run in the same method.
     */
    private static SharedPreferences prefs;

    public static void removeDefault(String key) {
        removeFrom(key, defaultPrefsName);
    }

    /**
     * Takes the key first and the file name second, unlike the other methods. A missing key leaves
     * the file untouched, though commit still runs.
     */
    public static void removeFrom(String key, String nameSp) {
        selectPrefs(nameSp);

        SharedPreferences.Editor editorPreferences = prefs.edit();

        Set<String> keys = prefs.getAll().keySet();
        if (keys.contains(key)) editorPreferences.remove(key);


        editorPreferences.commit();
    }

    public static void removeDefaultPrefix(String key) {
        removePrefixFrom(defaultPrefsName, key);
    }

    public static void removePrefixFrom(String nameSp, String keyPrefix) {
        selectPrefs(nameSp);

        SharedPreferences.Editor editorPreferences = prefs.edit();

        Set<String> keys = prefs.getAll().keySet();
        for (String key : keys) {
            // An empty prefix matches every key, so it clears the whole file.
            if (key.startsWith(keyPrefix)) {
                // Removals are only staged on the editor, so the key set being iterated doesn't
                // change until commit.
                editorPreferences.remove(key);
            }
        }

        editorPreferences.commit();
    }

    public static boolean hasDefaultPrefix(String keyPrefix) {
        return hasPrefixIn(defaultPrefsName, keyPrefix);
    }

    public static boolean hasPrefixIn(String nameSp, String keyPrefix) {
        selectPrefs(nameSp);

        Set<String> keys = prefs.getAll().keySet();

        for (String key : keys) {
            // With an empty prefix, this returns true as soon as the file has any key.
            if (key.startsWith(keyPrefix)) {
                return true;
            }
        }
        return false;
    }


    public static Boolean getDefaultBoolean(String key, Boolean defaultValue) {
        return getBoolean(defaultPrefsName, key, defaultValue);
    }

    /**
     * The two-argument getter overloads read from the default preferences.
     */
    public static Boolean getBoolean(String key, Boolean defaultValue) {
        return getDefaultBoolean(key, defaultValue);
    }

    public static Boolean getBoolean(String nameSp, String key, Boolean defaultValue) {
        selectPrefs(nameSp);

        return prefs.getBoolean(key, defaultValue);
	}


    public static Long getDefaultLong(String key, Long defaultValue) {
        return getLong(defaultPrefsName, key, defaultValue);
    }

    public static Long getLong(String key, Long defaultValue) {
        return getDefaultLong(key, defaultValue);
    }

    public static Long getLong(String nameSp, String key, Long defaultValue) {
        selectPrefs(nameSp);

        return prefs.getLong(key, defaultValue);
    }

    public static String getDefaultString(String key, String defaultValue) {
        return getString(defaultPrefsName, key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return getDefaultString(key, defaultValue);
    }

    public static String getString(String nameSp, String key, String defaultValue) {
        selectPrefs(nameSp);

        return prefs.getString(key, defaultValue);
    }

    /**
     * The default name maps to PreferenceManager's default file; any other name opens a
     * MODE_PRIVATE file from the application context.
     */
    private static void selectPrefs(String nameSp) {
        if (nameSp.equals(defaultPrefsName)) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ObrolioLauncherApplication.getInstance().getApplicationContext());
        } else {
            prefs = ObrolioLauncherApplication.getInstance().getApplicationContext().getSharedPreferences(nameSp, Context.MODE_PRIVATE);
        }
    }


    /**
     * Lists the app version and every default preference as key => value lines. Each line ends
     * with <br> when isHtml is true and with a newline otherwise.
     */
    public static String buildParamsDump(Context context, Boolean isHtml) {
        // Uses the given context instead of selectPrefs, but still replaces the shared prefs
        // field.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String dump = "***PARAMETERS***" + (isHtml ? "<br>" : "\n");

        PackageInfo pInfo;
        try {
            // If the package can't be found, the version line is left out.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;

            dump += "Application version => " + version + (isHtml ? "<br>" : "\n");
        } catch (PackageManager.NameNotFoundException e) {
        }


        Map<String, ?> prefsMap = prefs.getAll();

        if (prefsMap.size() > 0) {
            Set<String> keys = prefsMap.keySet();
            for (String key : keys) {
                try {
                    // Credential keys show ***** instead of their value. An entry whose value
                    // fails to print, such as a null value on toString, is silently dropped.
                    if (
                            key.equals("edit_password") ||
                                    key.equals("securitycode") ||
                                    key.equals("edit_password_blackbox") ||
                                    key.equals("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD")

                    ) {
                        dump += key + " => " + "*****" + (isHtml ? "<br>" : "\n");
                    } else dump += key + " => " + prefsMap.get(key).toString() + (isHtml ? "<br>" : "\n");
                } catch (Exception e) {

                }

            }
        }
        return dump;
    }


    public static void putBoolean(String nameSp, String key, boolean value) {
        selectPrefs(nameSp);


        SharedPreferences.Editor editorPreferences = prefs.edit();
        editorPreferences.putBoolean(key, value);
        editorPreferences.commit();
    }


    public static void putDefaultBoolean(String key, boolean value) {
        putBoolean(defaultPrefsName, key, value);
    }

    public static void putDefaultLong(String key, Long value) {
        putLong(defaultPrefsName, key, value);
    }

    /**
     * The two-argument putLong writes to the default preferences.
     */
    public static void putLong(String key, Long value) {
        putDefaultLong(key, value);
    }

    /**
     * The value is unboxed for putLong, so a null value throws.
     */
    public static void putLong(String nameSp, String key, Long value) {
        selectPrefs(nameSp);


        SharedPreferences.Editor editorPreferences = prefs.edit();
        editorPreferences.putLong(key, value);
        editorPreferences.commit();
    }

    public static void putDefaultString(String key, String value) {
        putString(defaultPrefsName, key, value);
    }

    public static void putString(String nameSp, String key, String value) {
        selectPrefs(nameSp);


        SharedPreferences.Editor editorPreferences = prefs.edit();
        editorPreferences.putString(key, value);
        editorPreferences.commit();
    }
}
