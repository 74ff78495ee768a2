/*
 * Runs a one-time cleanup that deletes directories ending in ".cblite2" under the app's files
 * directory and removes default shared-preference keys with either of two prefixes.
 * runCleanupMigration is the only public entry point. It checks the "cleanup_migration_done" flag,
 * runs the database removal and then the preference removal, and finally sets the flag. Each step
 * catches and logs its own exceptions, so a failure in one neither stops the other nor keeps the
 * flag from being set, and the cleanup is not attempted again.
 */
package app.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Map;

import logging.Logger;

public abstract class StorageCleanup {
    private static final String logTag = "h";

    /**
     * Deletes all cblite2 directories from the app's files directory
     */
    private static void deleteOldDatabases(Context context) {
        try {
            File filesDir = context.getFilesDir();
            if (filesDir == null || !filesDir.exists()) {
                Logger.info(logTag, "Files directory does not exist, skipping cblite cleanup");
                return;
            }

            int deletedCount = 0;
            // listFiles returns null on an I/O error, and that case ends the step without logging
            // a count.
            File[] files = filesDir.listFiles();
            if (files == null) {
                return;
            }

            for (File file : files) {
                // Only top-level directories are matched; plain files with that suffix and nested
                // directories are left alone.
                if (file.isDirectory() && file.getName().endsWith(".cblite2")) {
                    Logger.info(logTag, "Removing old cblite2 database: " + file.getName());
                    // A failed recursive delete may still have removed part of the directory's
                    // contents.
                    boolean deleted = deleteRecursively(file);
                    if (deleted) {
                        deletedCount++;
                        Logger.info(logTag, "Successfully removed: " + file.getName());
                    } else {
                        Logger.log(Logger.LogCategory.EXCEPTION, logTag, "Failed to remove: " + file.getName());
                    }
                }
            }

            Logger.info(logTag, "Removed " + deletedCount + " cblite2 database(s)");
        } catch (Exception e) {
            Logger.log(Logger.LogCategory.EXCEPTION, logTag, "Error cleaning up cblite databases: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Clears shared preferences keys that start with "agUfR" or "view_"
     */
    private static void clearPreferenceKeys(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            int removedCount = 0;
            // getAll returns a snapshot, and removals go through the editor, so iterating this map
            // is not disturbed.
            Map<String, ?> allPrefs = prefs.getAll();

            for (String key : allPrefs.keySet()) {
                // The flag key "cleanup_migration_done" matches neither prefix, so it survives
                // this step.
                if (key != null && (key.startsWith("agUfR") || key.startsWith("view_"))) {
                    Logger.info(logTag, "Removing shared preference key: " + key);
                    editor.remove(key);
                    removedCount++;
                }
            }

            // The editor is applied only when something was removed; apply writes asynchronously.
            if (removedCount > 0) {
                editor.apply();
                Logger.info(logTag, "Removed " + removedCount + " shared preference key(s) starting with 'agUfR' or 'view_'");
            } else {
                Logger.info(logTag, "No shared preference keys starting with 'agUfR' or 'view_' found");
            }
        } catch (Exception e) {
            Logger.log(Logger.LogCategory.EXCEPTION, logTag, "Error cleaning up shared preferences: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Recursively deletes a directory and all its contents
     */
    private static boolean deleteRecursively(File file) {
        // A missing file counts as failure, so a child vanishing during the walk makes the whole
        // deletion report false.
        if (file == null || !file.exists()) {
            return false;
        }

        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Stops at the first child that fails, leaving its remaining siblings and the
                    // parent in place.
                    if (!deleteRecursively(child)) {
                        return false;
                    }
                }
            }
        }

        // File.delete removes only empty directories, which is why children are deleted first.
        return file.delete();
    }

    /**
     * Main cleanup method that performs migration cleanup if not already done
     */
    public static void runCleanupMigration(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The default false makes the first run perform the cleanup.
            boolean migrationDone = prefs.getBoolean("cleanup_migration_done", false);

            if (!migrationDone) {
                Logger.info(logTag, "Starting cleanup migration");
                
                // Both steps swallow their own errors, so the flag is written afterwards whatever
                // their outcome.
                deleteOldDatabases(context);
                clearPreferenceKeys(context);
                
                // Mark migration as done
                prefs.edit().putBoolean("cleanup_migration_done", true).apply();
                Logger.info(logTag, "Cleanup migration completed successfully");
            } else {
                Logger.info(logTag, "Cleanup already performed, skipping");
            }
        } catch (Exception e) {
            Logger.log(Logger.LogCategory.EXCEPTION, logTag, "Error during cleanup migration: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
