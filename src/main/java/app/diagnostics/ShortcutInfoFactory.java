package app.diagnostics;

import android.content.Context;
import android.content.pm.ShortcutInfo;

/**
 * Starts the ShortcutInfo of an app's launcher shortcut; the shortcut id is the app's name.
 */
public abstract class ShortcutInfoFactory {

    public static ShortcutInfo.Builder create(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
