/*
 * Saves and restores the activity's screen stack as ordered rows of layout ids in the Stack table.
 * saveStack clears the user's rows and maps each stacked pager position, plus the current root
 * view, back to its layout id through rootIds and screenIds. It then inserts those ids with
 * indexes starting at 1. restoreStack reopens the layouts in index order through the action
 * handler and rebuilds screenStack from the pager positions they open at.
 */
package app.backup;

import static logging.Logger.LogCategory.SERVICE;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;

import java.util.Stack;

import app.action.ActionHandler;
import logging.Logger;
import app.model.ActionSet;

public abstract class StackStore {

    private static final String TAG = "p5.o";


    /**
     * Replaces the user's saved stack. For example, screenStack [0, 2, 3] with five rootIds saves
     * rows 1 and 2 for the roots at positions 2 and 3. It then saves row 3 for the last root,
     * which is the screen now showing.
     */
    public static void saveStack(LayoutActivity act) {
        // delete old stack
        deleteStack(act);

        String layoutId;
        int layoutIndex = 1;
        int rootId;

        // Position 0 is skipped here, and restoreStack always pushes it back as the base entry.
        for(int i : act.screenStack) {
            if(i > 0) {
                rootId = act.rootIds.get(i);

                layoutId = null;
                // Finds the layout id whose root view id matches by reverse lookup. If no key
                // matches, layoutId stays null.
                for(String key : act.screenIds.keySet()) {
                    if(act.screenIds.get(key) == rootId) {
                        layoutId = key;
                        break;
                    }
                }

                // insert stack entry to database
                insertStackEntry(act, layoutIndex++, layoutId);
            }
        }
        // The last root id belongs to the screen now showing, which screenStack does not hold, so
        // it gets the next index after the stacked ones.
        if(act.rootIds.size() > 0) {
            rootId = act.rootIds.get(act.rootIds.size() - 1);

            if(rootId > 0) {
                layoutId = null;
                for(String key : act.screenIds.keySet()) {
                    if(act.screenIds.get(key) == rootId) {
                        layoutId = key;
                        break;
                    }
                }

                // insert stack entry to database
                insertStackEntry(act, layoutIndex, layoutId);
            }
        }

    }

    /**
     * Removes Stack rows by userId alone, so that user's rows for every appId are removed. The
     * return value is false in every path.
     */
    public static boolean deleteStack(LayoutActivity act) {
        try {
            SQLiteDatabase dbWrite = AppDatabase.getInstance().openDatabase();

            dbWrite.delete("Stack", "userId=?", new String[]{String.valueOf(act.getAgUser().getUserId())});

        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
        return false;
    }


    /**
     * Opens each stored layout in index order and restores variables and widget state after each
     * one. It then rebuilds screenStack from 0 plus the pager positions the layouts opened at.
     * Returns true only if rows were found.
     */
    public static boolean restoreStack(LayoutActivity act, View v) {
        try {
            int layoutIndex = 0;
            Stack<Integer> newStack = new Stack<>();
            newStack.push(0);

            SQLiteDatabase dbRead = AppDatabase.getInstance().openDatabase();

            // stackIndex is stored as text, so ordering by the raw column would put "10" before
            // "2"; the cast sorts the rows numerically.
            Cursor c = dbRead.rawQuery("SELECT * FROM Stack WHERE appId=? AND userId=? ORDER BY CAST(stackIndex AS INTEGER)",
                    new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(act.getAgUser().getUserId())});
            if(c != null) {
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {
                        String indexStr = c.getString(c.getColumnIndex("stackIndex"));
                        layoutIndex = Integer.parseInt(indexStr);
                        // Rows with a stored index of 0 or below are skipped and open no layout.
                        if (Integer.parseInt(indexStr) > 0) {
                            String layoutId = c.getString(c.getColumnIndex("layoutId"));

                            ActionHandler.getInstance().getLayoutHelper()
                                    .toLayout(new ActionSet("gn:act_toLayoutClick", "@+id/" + layoutId), v);

                            // the pager position toLayout showed it at (the activity's own root takes one too)
                            layoutIndex = act.pager.getCurrentItem();
                            newStack.push(layoutIndex);

                            // Variables are reapplied after each layout opens. Widget state is
                            // then restored, keyed by the pager position rather than the stored
                            // index.
                            VariableStore.restoreVariables(act);
                            WidgetStateStore.restoreLayout(act, layoutIndex);

                            Logger.log(SERVICE, TAG, "Stack restored: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", " + act.getAgUser().getUserId() + ", " + indexStr + ", " + layoutId);
                        }
                    }
                    // Drops the last pushed index, which belongs to the layout now showing rather
                    // than a stacked screen. For example, rows 1, 2 and 3 opened at positions 2, 3
                    // and 4 give [0, 2, 3].
                    if (newStack.size() > 0)
                        newStack.pop();

                    // screenStack is replaced only here. When no rows exist or anything throws,
                    // the activity keeps its current stack.
                    act.screenStack = newStack;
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
     * Inserts one Stack row and returns its row id, or -1 when an exception is caught. The int
     * stackIndex is stored in a text column, which is why restoreStack casts it.
     */
    private static long insertStackEntry(LayoutActivity act, int stackIndex, String layoutId) {
        try {
            ContentValues cv = new ContentValues();

            cv.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            cv.put("userId", act.getAgUser().getUserId());
            cv.put("stackIndex", stackIndex);
            cv.put("layoutId", layoutId);

            Logger.log(SERVICE, TAG, "Stack saved: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", " + act.getAgUser().getUserId() + ", " + stackIndex+ ", " + layoutId);

            SQLiteDatabase dbWrite = AppDatabase.getInstance().openDatabase();

            return dbWrite.insert("Stack", null, cv);

        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
        return -1;
    }
}
