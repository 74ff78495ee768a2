/*
 * Mirrors the in-memory variables held by StorageHandler into the Variables table as JSON strings,
 * one row per app, user and variable id, and reads them back. saveVariables checks for each
 * variable's row, then updates or inserts it, so repeated backups keep a single row per variable.
 * restoreVariables parses each stored value with BackupManager.parseDataValue, using the data type
 * of the live variable. A variable must therefore already exist in StorageHandler to be restored.
 */
package app.backup;

import static logging.Logger.LogCategory.SERVICE;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.Variable;
import com.obrolio.storage.StorageHandler;

import java.util.Iterator;

import logging.Logger;

public abstract class VariableStore {

    private static final String TAG = "p5.p";


    /**
     * Returns without writing when StorageHandler or its variable map is null. Each variable costs
     * one query plus one write. Variables no longer in memory keep their old rows.
     */
    public static void saveVariables(LayoutActivity act) {

        if(StorageHandler.getInstance() == null ||
               StorageHandler.getInstance().getVariables() == null)
              return;

        Iterator it = StorageHandler.getInstance().getVariables().values().iterator();
        while(it.hasNext()) {
            Variable var = (Variable)it.next();

            // The table has no unique key, so this check is what keeps one row per variable.
            if (hasVariable(act, var))
                updateVariable(act, var);
            else insertVariable(act, var);
        }
    }

    /**
     * Deletes by userId only, which covers every appId for that user; the return value is false in
     * every path.
     */
    public static boolean deleteVariables(LayoutActivity act) {
        try {
            SQLiteDatabase dbWrite = AppDatabase.getInstance().openDatabase();

            dbWrite.delete("Variables", "userId=?", new String[]{String.valueOf(act.getAgUser().getUserId())});

        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
        return false;
    }


    /**
     * True when a row exists for the current app, user and variable id. A query error closes the
     * database and reports false, which makes saveVariables insert.
     */
    private static boolean hasVariable(LayoutActivity act, Variable var) {
        try {

            SQLiteDatabase dbRead = AppDatabase.getInstance().openDatabase();

            Cursor c = dbRead.rawQuery("SELECT * FROM Variables WHERE appId=? AND userId=? AND variableId=?",
                    new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(act.getAgUser().getUserId()), String.valueOf(var.getId())});
            if(c != null) {
                if (c.getCount() > 0) {
                    c.close();
                    return true;
                }

                c.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
        return false;
    }


    /**
     * Returns true when any rows were found for the app and user, even if none of them matched a
     * known variable.
     */
    public static boolean restoreVariables(LayoutActivity act) {
        Cursor c = null;
        try {
            SQLiteDatabase dbRead = AppDatabase.getInstance().openDatabase();

            c = dbRead.rawQuery("SELECT * FROM Variables WHERE appId=? AND userId=?",
                    new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(act.getAgUser().getUserId())});
            if(c != null) {
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {

                        String variableId = c.getString(c.getColumnIndex("variableId"));
                        String value = c.getString(c.getColumnIndex("value"));

                        // A stored id with no matching in-memory variable is skipped.
                        Variable var = StorageHandler.getInstance().getVariables().get(variableId);
                        if (var == null)
                            continue;
                        // A null stored value, a data type with no case in parseDataValue, or
                        // unparseable JSON sets the variable's data to null.
                        var.setData(BackupManager.parseDataValue(var.getDataType(), value));

                        Logger.log(SERVICE, TAG, "Variable restored: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()+ ", " + act.getAgUser().getUserId() + ", " + var.getId() + ", " + value);
                    }
                    c.close();
                    return true;
                }

                c.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The cursor is closed here as well, because an exception skips the closes above.
            if (c != null)
                c.close();
            AppDatabase.closeDatabase();
        }
        return false;
    }


    private static long insertVariable(LayoutActivity act, Variable var) {
        try {
            ContentValues cv = new ContentValues();

            cv.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            cv.put("userId", act.getAgUser().getUserId());
            cv.put("variableId", var.getId());
            // Null data is stored as SQL NULL. Otherwise dtToJsonString produces the text that
            // parseDataValue later reads back.
            cv.put("value", var.getData() == null ? null : var.getData().dtToJsonString());

            Logger.log(SERVICE, TAG, "Variable saved: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()+ ", " + act.getAgUser().getUserId() + ", " + var.getId() + ", " + (var.getData() == null ? null : var.getData().dtToJsonString()));


            SQLiteDatabase dbWrite = AppDatabase.getInstance().openDatabase();

            return dbWrite.insert("Variables", null, cv);

        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
        return -1;
    }


    /**
     * Rewrites the row matching app, user and variable id, keeping the same key values and storing
     * the new JSON. Returns the number of rows changed, or -1 on a caught exception.
     */
    private static long updateVariable(LayoutActivity act, Variable var) {
        try {
            ContentValues cv = new ContentValues();

            cv.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            cv.put("userId", act.getAgUser().getUserId());
            cv.put("variableId", var.getId());
            cv.put("value", var.getData() == null ? null : var.getData().dtToJsonString());

            Logger.log(SERVICE, TAG, "Variable updated: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()+ ", " + act.getAgUser().getUserId() + ", " + var.getId() + ", " + (var.getData() == null ? null : var.getData().dtToJsonString()));

            SQLiteDatabase dbWrite = AppDatabase.getInstance().openDatabase();

            return dbWrite.update("Variables", cv, "appId=? AND userId=? AND variableId=?",
                    new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(act.getAgUser().getUserId()), String.valueOf(var.getId())});

        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
        return -1;
    }
}
