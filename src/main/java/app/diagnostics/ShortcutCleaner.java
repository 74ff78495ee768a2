package app.diagnostics;

import android.content.pm.ShortcutManager;

import com.obrolio.storage.StorageHandler;

/**
 * Clears the launcher shortcuts the app published dynamically, before AppShortcuts builds them
 * again; pinned shortcuts stay.
 */
public abstract class ShortcutCleaner {

    public static void clearCache() {
        ShortcutManager shortcutManager = StorageHandler.getInstance().getContext().getSystemService(ShortcutManager.class);
        if (shortcutManager != null) {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }
}
