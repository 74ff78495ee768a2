/*
 * Saves and restores the screen stack, widget state and variables for the current app and user in
 * the local database. Backup runs only when the restoreEnabled setting in common.xml is true.
 * startBackup runs StackStore, WidgetStateStore and VariableStore on a background thread. restore
 * hands control to StackStore.restoreStack, which reopens each saved layout and pulls variables
 * and widget state back in. The static restoring and backingUp flags are shared state that stop a
 * backup from starting while either operation is running. parseDataValue is the common decoder
 * that turns stored JSON strings back into typed values.
 */
package app.backup;

import static logging.Logger.LogCategory.SERVICE;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtVideo;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.storage.GnValue;

import java.io.File;

import logging.Logger;
import files.AppStorage;

/**
 * This class saves and restores app state (stack, widgets and variables) in the local database.
 */
public abstract class BackupManager {

    /**
     * Log tag passed to every Logger call in this class; the backup thread reads it through tag().
     */
    private static String TAG = "p5.m";

    /**
     * Set for the duration of restore(); startBackup does not begin a backup while it is true.
     */
    public static boolean restoring = false;
    /**
     * Set true inside the backup thread and cleared when that thread ends, whether or not a store
     * threw; startBackup does not start another thread while it is true.
     */
    public static boolean backingUp = false;
    /**
     * restoreEnabledValue caches the result of isRestoreEnabled, and null means common.xml has not
     * been read yet.
     */
    public static Boolean restoreEnabledValue, restoreEnabledCache;


    static String tag() {
        return TAG;
    }


    /**
     * Starts a background backup only when all of these hold: restore is enabled, an app other
     * than $defaultApp is loaded, a user with an id is set, no backup or restore is running, and
     * the activity has not suppressed backups.
     */
    public static void startBackup(final LayoutActivity activity) {
        // don't do anything if restore is disabled
        if(!isRestoreEnabled())
            return;

        if(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() != null &&
           !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp") &&
           activity.getAgUser() != null && activity.getAgUser().getUserId() != null &&
           !backingUp && !restoring && !activity.isBackupSuppressed()) {

            // The three stores each open the database themselves. The stack is saved first, then
            // widget state, then variables. An exception in one store skips the later stores but
            // still clears backingUp.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    backingUp = true;
                    Logger.log(SERVICE, tag(), "Backup started!");
                    try {


                        StackStore.saveStack(activity);

                        WidgetStateStore.saveLayout(activity);

                        VariableStore.saveVariables(activity);

                        Logger.log(SERVICE, tag(), "Backup finished!");
                    } catch (Exception e) {
                        Logger.log(SERVICE, tag(), "Backup error!");
                        e.printStackTrace();
                    }
                    backingUp = false;
                }
            });

            t.start();
        }
    }


    /**
     * Removes variables, stack, widget state and widget attributes for the activity's user in that
     * order. A failure stops the later deletions and is only printed, so callers get no signal.
     */
    public static void deleteBackup(LayoutActivity act) {
        try {
            VariableStore.deleteVariables(act);
            StackStore.deleteStack(act);
            WidgetStateStore.clearWidgets(act);
            WidgetAttributeStore.clearAttributes(act);


            Logger.log(SERVICE, TAG, "Backup deleted!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads restoreEnabled from common.xml once and caches it. A missing file or a missing
     * attribute gives false. Because of Boolean.parseBoolean, only "true" in any letter case
     * enables restore, so "yes" or "1" give false.
     */
    public static boolean isRestoreEnabled() {
        if(restoreEnabledValue == null) {
            // advanced setting of restore enabled/disabled
            File f = AppStorage.instance.getFileLocator().getFile("common.xml");
            if (f.exists()) {
                // load value and cache it
                String strValue = utils.ResourceParser.readStringFromFile(AppStorage.instance.getFileLocator().getFile("common.xml"), "restoreEnabled");
                restoreEnabledValue = strValue != null && Boolean.parseBoolean(strValue); // default restore is disabled - only if attribute exist AND value is "true", restore will be enabled
            }
            else
                restoreEnabledValue = false;   // default restore is disabled - if not configured, restore is not used
        }

        return restoreEnabledValue;
    }


    /**
     * True only when restore is enabled and at least one Stack row exists for the current app and
     * user. A query error closes the shared database and yields false.
     */
    public static boolean hasStack(LayoutActivity activity) {
        try {
            if(!isRestoreEnabled())
                return false;

            SQLiteDatabase dbRead = AppDatabase.getInstance().openDatabase();

            Cursor c = dbRead.rawQuery("SELECT * FROM Stack WHERE appId=? AND userId=? ORDER BY stackIndex",
                    new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(activity.getAgUser().getUserId())});
            if(c != null) {
                boolean found = c.getCount() > 0;
                c.close();
                if (found)
                    return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
        return false;
    }


    /**
     * Turns a stored JSON string back into a value by calling dtFromJsonString on a fresh instance
     * of the class matching dataType. A null string, a DataType with no case here, or a parse
     * exception all give null.
     */
    public static GnValue parseDataValue(DataType dataType, String dataValue) {
        try {

            if(dataValue != null) {

                switch (dataType) {

                    case ASSIGNMENT:
                        return new DtAssignment().dtFromJsonString(dataValue);

                    case COUNTER:
                        return new DtCounter().dtFromJsonString(dataValue);

                    case DATE:
                        return new DtDate().dtFromJsonString(dataValue);

                    case DATETIME:
                        return new DtDateTime().dtFromJsonString(dataValue);

                    case EMAIL:
                        return new DtEmail().dtFromJsonString(dataValue);

                    case ENUM:
                        return new DtEnum().dtFromJsonString(dataValue);

                    case FREQUENCY:
                        return new DtFrequency().dtFromJsonString(dataValue);

                    case GPS:
                        return new DtGps().dtFromJsonString(dataValue);

                    case IBEACON:
                        return new DtIBeacon().dtFromJsonString(dataValue);

                    case VIDEO:
                        return new DtVideo().dtFromJsonString(dataValue);

                    case AUDIO:
                        return new DtAudio().dtFromJsonString(dataValue);

                    case PICTURES:
                        return new DtPictures().dtFromJsonString(dataValue);

                    case DOCUMENTS:
                        return new DtDocuments().dtFromJsonString(dataValue);

                    case SIGNATURES:
                        return new DtSignatures().dtFromJsonString(dataValue);

                    case NUMBER:
                        return new DtNumber().dtFromJsonString(dataValue);

                    case PHONENUMBERS:
                        return new DtPhoneNumbers().dtFromJsonString(dataValue);

                    case POINTER:
                        return new DtPointer().dtFromJsonString(dataValue);

                    case LOOKUP:
                        return new DtLookup().dtFromJsonString(dataValue);

                    case ROWS:
                        return new DtRows().dtFromJsonString(dataValue);

                    case ROWSCOLUMN:
                        return new DtRowsColumn().dtFromJsonString(dataValue);

                    case STATUS:
                        return new DtStatus().dtFromJsonString(dataValue);

                    case TEXT:
                        return new DtText().dtFromJsonString(dataValue);

                    case TIME:
                        return new DtTime().dtFromJsonString(dataValue);

                    case WEEKDAY:
                        return new DtWeekDay().dtFromJsonString(dataValue);

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * StackStore.restoreStack also restores variables and widget state for each layout it reopens.
     * restoring is cleared afterwards even if the restore threw.
     */
    public static void restore(LayoutActivity activity, View v) {
        restoring = true;
        try {
            Logger.log(SERVICE, TAG, "Restore started!");

            StackStore.restoreStack(activity, v);

            Logger.log(SERVICE, TAG, "Restore finished!");
        } catch (Exception e) {
            Logger.log(SERVICE, TAG, "Restore error!");
            e.printStackTrace();
        }
        restoring = false;
    }
}
