/*
 * Saves and restores a layout's widget tree in the Widgets table, keyed by app id, user id, layout
 * id and widget id, with each widget's data held as the JSON of its GnValue. saveWidgets and
 * restoreWidgets walk a view group depth first with the same rules. GnWidgetDataChanges views get
 * their attributes through WidgetAttributeStore and their data here, and GnWidgetLifeCycle views
 * get attributes only. Other view groups get attributes when they carry an id and are always
 * descended into. Layout and widget ids come from the android:id tag attribute with the "@+id/"
 * prefix removed, so save and restore build the same keys. screenStack holds positions in rootIds,
 * and rootIds holds view ids for ViewRegistry.
 */
package app.backup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import logging.Logger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import com.obrolio.layout.ViewRegistry;
import app.diagnostics.TagUtils;

public abstract class WidgetStateStore {

    private static final String logTag = "p5.r";

    /**
     * Saves up to two layouts: the one whose rootIds position is on top of screenStack, and the
     * one whose view id is last in rootIds. With rootIds [10, 11, 12] and 2 on top of the stack,
     * both branches save view 12; the second pass finds the rows from the first and updates them.
     */
    public static void saveLayout(LayoutActivity activity) {
        if(activity.screenStack.size() > 0){
            int layoutScreenId = activity.screenStack.peek();
            // A position of 0 or below is skipped, so the layout at rootIds position 0 is not
            // saved by this branch.
            if(layoutScreenId > 0){
                ViewGroup layoutScreen = (ViewGroup)ViewRegistry.getView(activity.rootIds.get(layoutScreenId));
                // The layout id is the root's android:id with the prefix removed, so "@+id/main"
                // becomes "main".
                String layoutId = TagUtils.getAttribute("android:id", layoutScreen.getTag()).replace("@+id/", "");
                // A JSON failure is printed and does not stop the second save below.
                try {
                    saveWidgets(activity, layoutScreen, layoutId);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        }

        // Also save the last layout
        if(activity.rootIds.size() > 0){
            int layoutScreenId = activity.rootIds.get(activity.rootIds.size() - 1);
            // Here the value is a view id, not a position, so it goes straight to ViewRegistry.
            if(layoutScreenId > 0){
                ViewGroup layoutScreen = (ViewGroup)ViewRegistry.getView(layoutScreenId);
                String layoutId = TagUtils.getAttribute("android:id", layoutScreen.getTag()).replace("@+id/", "");
                try {
                    saveWidgets(activity, layoutScreen, layoutId);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //Saves data and attributes of the widgets of the layout identified by layoutId to the internal database. Recursively calls
    // saveWidgets() for child view groups.
    private static void saveWidgets(LayoutActivity activity, ViewGroup layoutScreen, String layoutId) throws JsonProcessingException {
        // Only direct children are visited here; nested widgets are reached through the recursive
        // calls for view groups, all under the same layoutId. Widget ids must therefore differ
        // within one layout for their rows to stay apart.
        for(int i = 0; i < layoutScreen.getChildCount(); i++){
            View v = layoutScreen.getChildAt(i);
            // A GnWidgetDataChanges view that is also a view group is not descended into, because
            // the later branches are else-ifs.
            if(v instanceof GnWidgetDataChanges){
                GnWidgetDataChanges widget = (GnWidgetDataChanges)v;
                String widgetId = TagUtils.getAttribute("android:id", v.getTag());
                // A data widget without an android:id is skipped entirely, attributes included.
                if(widgetId == null)
                    continue;
                widgetId = widgetId.replace("@+id/", "");

                WidgetAttributeStore.saveAttributes(activity, v, layoutId, widgetId);
                // A radio group's state is its checked child, which saveAttributes already stored
                // as selectedIndex, so no Widgets row is written for it.
                if(widget instanceof GnRadioGroup){
                    //Already saved in saveAttributes
                }else if(widget.getData() == null){
                    // Null data writes nothing, so a row from an earlier save keeps its old value.
                    continue;
                }else {
                    // hasWidget decides between updating the existing row and inserting a new one.
                    if (WidgetStateStore.hasWidget(activity, layoutId, widgetId))
                        WidgetStateStore.updateWidget(activity, layoutId, widgetId, widget.getData());
                    else
                        WidgetStateStore.insertWidget(activity, layoutId, widgetId, widget.getData());
                }
            }else if(v instanceof GnWidgetLifeCycle){
                String widgetId = TagUtils.getAttribute("android:id", v.getTag());
                if(widgetId == null) {
                    continue;
                }
                widgetId = widgetId.replace("@+id/", "");
                WidgetAttributeStore.saveAttributes(activity, v, layoutId, widgetId);
            }else if(v instanceof ViewGroup){
                String widgetId = TagUtils.getAttribute("android:id", v.getTag());
                // A container without an id gets no attribute rows, but its children are still
                // saved.
                if(widgetId == null){
                    saveWidgets(activity, (ViewGroup) v, layoutId);
                    continue;
                }
                widgetId = widgetId.replace("@+id/", "");
                WidgetAttributeStore.saveAttributes(activity, v, layoutId, widgetId);
                saveWidgets(activity, (ViewGroup) v, layoutId);
            }
        }
    }

    /**
     * Deletes every Widgets row of the current user across all apps, since only userId is matched.
     * Returns true when the delete does not throw.
     */
    public static boolean clearWidgets(LayoutActivity activity) {
        try {
            SQLiteDatabase db = AppDatabase.getInstance().openDatabase();
            db.delete("Widgets", "userId=?", new String[]{String.valueOf(activity.getAgUser().getUserId())});
            return true;
        }catch (Exception e){
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
        return false;
    }

    //Checks whether data of the widget identified by widgetId and layoutId is stored for the current user in the internal database.
    private static boolean hasWidget(LayoutActivity activity, String layoutId, String widgetId){
        // Returns true when any row matches the four keys. Returns false when none does or the
        // query throws, in which case the database is also closed.
        Cursor cursor = null;
        try {
            SQLiteDatabase db = AppDatabase.getInstance().openDatabase();
            cursor = db.rawQuery("SELECT * FROM Widgets WHERE " +
                    "appId=? AND " +
                    "userId=? AND " +
                    "layoutId=? AND " +
                    "widgetId=?", new String[]{
                    String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()),
                    String.valueOf(activity.getAgUser().getUserId()),
                    String.valueOf(layoutId),
                    String.valueOf(widgetId)});

            if(cursor != null){
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
        }catch (Exception e){
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
        return false;
    }

    //Restores the widget data of the layout at the given index and its children from the database. Child view groups are also restored in recursion.
    public static void restoreLayout(LayoutActivity activity, int layoutScreenId){
        // layoutScreenId is a position in rootIds, the same kind of value saveLayout reads from
        // screenStack, not a view id.
        ViewGroup layoutScreen = (ViewGroup)ViewRegistry.getView(activity.rootIds.get(layoutScreenId));
        String layoutId = TagUtils.getAttribute("android:id", layoutScreen.getTag()).replace("@+id/", "");
        try {
            // A JsonProcessingException from the walk is printed here, and the remaining widgets
            // are then not restored.
            restoreWidgets(activity, layoutScreen, layoutId);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    //Restores (set) data and attributes of the widgets of the layout identified by layoutId for the current user from the internal database. Recursively calls the
    // restoreWidgets() method for child view groups.
    private static void restoreWidgets(LayoutActivity activity, ViewGroup layoutScreen, String layoutId) throws JsonProcessingException {
        // Mirrors saveWidgets branch for branch, so the same views are visited that were saved.
        for(int i = 0; i < layoutScreen.getChildCount(); i++){
            View v = layoutScreen.getChildAt(i);
            if(v instanceof GnWidgetDataChanges){

                final GnWidgetDataChanges widget = ((GnWidgetDataChanges)v);
                String widgetId = TagUtils.getAttribute("android:id", v.getTag());
                if(widgetId == null)
                    continue;
                widgetId = widgetId.replace("@+id/", "");

                // Attributes, including dropdown lists and visibility, are applied before the data
                // value is set.
                WidgetAttributeStore.restoreAttributes(activity, v, layoutId, widgetId);
                //Restore data
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = AppDatabase.getInstance().openDatabase();
                    cursor = db.rawQuery("SELECT * FROM Widgets WHERE " +
                            "appId=? AND " +
                            "userId=? AND " +
                            "layoutId=? AND " +
                            "widgetId=?", new String[]{
                            String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()),
                            String.valueOf(activity.getAgUser().getUserId()),
                            String.valueOf(layoutId),
                            String.valueOf(widgetId)});
                }catch (Exception e){
                    // If the query throws, cursor stays null, the data step is skipped and the
                    // walk moves on to the next child.
                    e.printStackTrace();
                    AppDatabase.closeDatabase();
                }

                if(cursor != null){
                    try {
                    if (cursor.getCount() > 0){
                        cursor.moveToFirst();
                        // Only the first matching row is read; its value column holds the JSON
                        // written by insertWidget or updateWidget.
                        final String json = cursor.getString(cursor.getColumnIndex("value"));
                        final GnValue dataValue;
                        // The parse type is taken from the widget's own data type. A widget
                        // without one is read as ROWS when it is a list or table widget, and
                        // restores to null otherwise.
                        if(widget.getDataType() != null)
                            dataValue = BackupManager.parseDataValue(widget.getDataType(), json);
                        else if(widget instanceof GnListView || widget instanceof GnTableView)
                            dataValue = BackupManager.parseDataValue(DataType.ROWS, json);
                        else
                            dataValue = null;

                        // Drop-downs and auto-complete fields receive the value through
                        // setSelectedItem, and all others through setData, which may receive null
                        // when no data type applies.
                        if(widget instanceof GnDropDown){
                            ((GnDropDown)widget).setSelectedItem(dataValue);
                        }else if(widget instanceof GnAutoCompleteTextView){
                            ((GnAutoCompleteTextView)widget).setSelectedItem(dataValue);
                        }else if(widget instanceof GnEditText && !(((GnEditText)widget).isFocusable())){
                            // Non-focusable GnEditText widgets get their value 50 ms later on the
                            // main looper instead of at once. json and dataValue are final so the
                            // posted Runnable can use them after the cursor is closed.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    widget.setData(dataValue);
                                }
                            }, 50);
                        }else {
                            widget.setData(dataValue);
                        }
                        Logger.log(Logger.LogCategory.SERVICE, logTag, "Widget restored: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", "
                                + activity.getAgUser().getUserId() + ", " + layoutId + ", " + widgetId + ", " + json);
                    }
                    } finally {
                        // The finally closes the cursor even when parsing or setting the value
                        // throws; such an exception then leaves restoreWidgets.
                        cursor.close();
                    }
                }
            }else if(v instanceof GnWidgetLifeCycle){
                String widgetId = TagUtils.getAttribute("android:id", v.getTag());
                // A lifecycle widget has no data row, so only its attribute rows are restored.
                if(widgetId == null)
                    continue;
                widgetId = widgetId.replace("@+id/", "");
                WidgetAttributeStore.restoreAttributes(activity, v, layoutId, widgetId);
            }else if(v instanceof ViewGroup){
                String widgetId = TagUtils.getAttribute("android:id", v.getTag());
                // Unnamed containers are only walked; named ones get their own attributes restored
                // before their children.
                if(widgetId == null){
                    restoreWidgets(activity, (ViewGroup) v, layoutId);
                    continue;
                }
                widgetId = widgetId.replace("@+id/", "");

                WidgetAttributeStore.restoreAttributes(activity, v, layoutId, widgetId);
                restoreWidgets(activity, (ViewGroup) v, layoutId);
            }
        }
    }

    //Saves widget data of widget identified by widgetId and layoutId and related to the current user to the internal database.
    private static long insertWidget(LayoutActivity activity, String layoutId, String widgetId, GnValue value) {
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails or an exception is
        // caught.
        try {
            ContentValues cv = new ContentValues();
            cv.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            cv.put("userId", activity.getAgUser().getUserId());
            cv.put("layoutId", layoutId);
            cv.put("widgetId", widgetId);
            // A null GnValue is stored as SQL NULL; otherwise dtToJsonString gives the text that
            // restoreWidgets later hands to BackupManager.parseDataValue.
            cv.put("value", value == null ? null : value.dtToJsonString());
            Logger.log(Logger.LogCategory.SERVICE, logTag, "Widget saved: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", "
                    + activity.getAgUser().getUserId() + ", " + layoutId + ", "
                    + widgetId + ", " + (value == null ? null : value.dtToJsonString()));
            SQLiteDatabase db = AppDatabase.getInstance().openDatabase();
            return db.insert("Widgets", null, cv);
        }catch (Exception e){
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
        return -1;
    }

    //Updates widget data of widget identified by widgetId and layoutId and related to the current user in the internal database.
    private static long updateWidget(LayoutActivity activity, String layoutId, String widgetId, GnValue value){
        // Returns the count of rows changed, so 0 means no row matched the four keys, and -1 when
        // an exception is caught.
        try {
            ContentValues cv = new ContentValues();
            cv.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            cv.put("userId", activity.getAgUser().getUserId());
            cv.put("layoutId", layoutId);
            cv.put("widgetId", widgetId);
            cv.put("value", value == null ? null : value.dtToJsonString());

            Logger.log(Logger.LogCategory.SERVICE, logTag, "Widget updated: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", "
                    + activity.getAgUser().getUserId() + ", " + layoutId + ", "
                    + widgetId + ", " + (value == null ? null : value.dtToJsonString()));

            SQLiteDatabase db = AppDatabase.getInstance().openDatabase();
            return db.update("Widgets", cv,
                    "appId=? AND " +
                    "userId=? AND " +
                    "layoutId=? AND " +
                    "widgetId=?", new String[]{
                    String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()),
                    String.valueOf(activity.getAgUser().getUserId()),
                    String.valueOf(layoutId),
                    String.valueOf(widgetId)});
        }catch (Exception e){
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
        return -1;
    }
}
