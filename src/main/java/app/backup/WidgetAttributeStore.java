/*
 * Stores per-widget view attributes in the WidgetAttributes table, one row per app id, user id,
 * layout id, widget id and attribute name, with the value kept as a string. saveAttributes writes
 * visibility and enabled for each view it is given. It also writes JSON dropdown data for
 * drop-downs and auto-complete fields, and the checked child index for radio groups. Each write
 * first asks hasAttribute whether the row exists, then updates or inserts. restoreAttributes reads
 * all rows of one widget and applies each by its attribute name. Each query takes the helper from
 * AppDatabase.getInstance; on an exception it prints the stack trace and calls
 * AppDatabase.closeDatabase, so the next call starts from a new helper.
 */
package app.backup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import logging.Logger;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DropdownData;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnRadioButton;
import com.obrolio.widgets.GnRadioGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class WidgetAttributeStore {

    private static final String logTag = "p5.q";

    /**
     * WidgetStateStore passes ids with the "@+id/" prefix removed, the same form it later passes
     * to restoreAttributes.
     */
    public static void saveAttributes(LayoutActivity activity, View view, String layoutId, String widgetId){
        // Every attribute is written in two steps: a lookup by all five keys, then an update of
        // the found row or an insert of a new one.
        if(hasAttribute(activity, layoutId, widgetId, "visibility")) {
            // Visibility is stored as the integer from getVisibility in text form, for example
            // View.GONE as "8", and is restored with Cursor.getInt.
            updateAttribute(activity, layoutId, widgetId, "visibility", Integer.toString(view.getVisibility()));
        }else{
            insertAttribute(activity, layoutId, widgetId, "visibility", Integer.toString(view.getVisibility()));
        }
        if(hasAttribute(activity, layoutId, widgetId, "enabled")) {
            // Enabled is stored as "true" or "false" and read back with Boolean.parseBoolean.
            updateAttribute(activity, layoutId, widgetId, "enabled", Boolean.toString(view.isEnabled()));
        }else{
            insertAttribute(activity, layoutId, widgetId, "enabled", Boolean.toString(view.isEnabled()));
        }
        // Drop-downs and auto-complete fields keep their lists under different attribute names,
        // which restoreAttributes uses to pick the widget type to cast to.
        if(view instanceof GnDropDown){
            try {
                List<DropdownData> dropdownData = ((GnDropDown) view).getDropdownData();
                if(hasAttribute(activity, layoutId, widgetId, "dropdownData")) {
                    // A serialization or database failure inside this try is printed and skips
                    // only the dropdown row; the visibility and enabled rows are already written.
                    updateAttribute(activity, layoutId, widgetId, "dropdownData", ObrolioLauncherApplication.objectMapper.writeValueAsString(dropdownData));
                }else{
                    insertAttribute(activity, layoutId, widgetId, "dropdownData", ObrolioLauncherApplication.objectMapper.writeValueAsString(dropdownData));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(view instanceof GnAutoCompleteTextView){
            try {
                List<DropdownData> dropdownData = ((GnAutoCompleteTextView) view).getDropdownData();
                if(hasAttribute(activity, layoutId, widgetId, "autoCompleteTextViewDropdownData")) {
                    updateAttribute(activity, layoutId, widgetId, "autoCompleteTextViewDropdownData", ObrolioLauncherApplication.objectMapper.writeValueAsString(dropdownData));
                }else{
                    insertAttribute(activity, layoutId, widgetId, "autoCompleteTextViewDropdownData", ObrolioLauncherApplication.objectMapper.writeValueAsString(dropdownData));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(view instanceof GnRadioGroup){
            try {
                GnRadioGroup radioGroup = (GnRadioGroup)view;
                // The index counts every child of the group, not only radio buttons, so it stays
                // valid for getChildAt on restore; for example, a heading view at 0 and the
                // checked button at 2 store "2".
                for(int i = 0; i < radioGroup.getChildCount(); i++){
                    if(radioGroup.getChildAt(i) instanceof GnRadioButton && ((GnRadioButton)radioGroup.getChildAt(i)).isChecked()) {
                        if (hasAttribute(activity, layoutId, widgetId, "selectedIndex")) {
                            updateAttribute(activity, layoutId, widgetId, "selectedIndex", Integer.toString(i));
                            // Only the first checked button is saved and the method ends here.
                            // When no button is checked, no selectedIndex row is written and an
                            // earlier one stays as it was.
                            return;
                        }
                        insertAttribute(activity, layoutId, widgetId, "selectedIndex", Integer.toString(i));
                        return;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes every row of the current user across all apps and layouts, since only userId is
     * matched. Returns true whenever the delete does not throw, even when no row was removed.
     */
    public static boolean clearAttributes(LayoutActivity activity) {
        try {
            SQLiteDatabase db = AppDatabase.getInstance().openDatabase();
            db.delete("WidgetAttributes", "userId=?", new String[]{String.valueOf(activity.getAgUser().getUserId())});
            return true;
        }catch (Exception e){
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
        return false;
    }

    /**
     * Returns true when at least one row matches all five keys, and false when none matches or the
     * query throws.
     */
    private static boolean hasAttribute(LayoutActivity activity, String layoutId, String widgetId, String attribute){
        try {
            Cursor cursor = null;
            SQLiteDatabase db = AppDatabase.getInstance().openDatabase();
            // The selection arguments are bound in the order of the placeholders: app id, user id,
            // layout id, widget id, attribute.
            cursor = db.rawQuery("SELECT * FROM WidgetAttributes WHERE " +
                    "appId=? AND " +
                    "userId=? AND " +
                    "layoutId=? AND " +
                    "widgetId=? AND " +
                    "attribute=?", new String[]{
                    String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()),
                    String.valueOf(activity.getAgUser().getUserId()),
                    String.valueOf(layoutId),
                    String.valueOf(widgetId),
                    String.valueOf(attribute)});
            // The cursor is closed on both the found and the not-found paths before returning.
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

    //Restores the saved attributes of the widget identified by layoutId and widgetId for the current app and user from the database.
    public static void restoreAttributes(LayoutActivity activity, View view, String layoutId, String widgetId){
        Cursor cursor = null;
        try {
            SQLiteDatabase db = AppDatabase.getInstance().openDatabase();
            cursor = db.rawQuery("SELECT * FROM WidgetAttributes WHERE " +
                    "appId=? AND " +
                    "userId=? AND " +
                    "layoutId=? AND " +
                    "widgetId=?", new String[]{
                    String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()),
                    String.valueOf(activity.getAgUser().getUserId()),
                    String.valueOf(layoutId),
                    String.valueOf(widgetId)});
            // When no row matches, the view keeps its current state and only the cursor is closed.
            if(cursor != null){
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do{
                        // Each row is applied in its own try, so a row that fails to parse or cast
                        // is printed and the loop goes on with the next attribute.
                        try {
                        if(cursor.getString(cursor.getColumnIndex("attribute")).equals("visibility")){
                            view.setVisibility(cursor.getInt(cursor.getColumnIndex("value")));
                        }else if(cursor.getString(cursor.getColumnIndex("attribute")).equals("enabled")){
                            view.setEnabled(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("value"))));
                        }else if(cursor.getString(cursor.getColumnIndex("attribute")).equals("dropdownData")){
                            // Jackson needs a parametric ArrayList of DropdownData here because a
                            // class literal alone does not carry the element type. The result is
                            // applied through a cast to GnDropDown, matching the attribute name
                            // written for that widget type.
                            List<DropdownData> dropdownData = ObrolioLauncherApplication.objectMapper.readValue(cursor.getString(cursor.getColumnIndex("value")), ObrolioLauncherApplication.objectMapper.getTypeFactory().constructParametricType(ArrayList.class, DropdownData.class));
                            ((GnDropDown)view).setDropdownData(dropdownData);
                        }else if(cursor.getString(cursor.getColumnIndex("attribute")).equals("autoCompleteTextViewDropdownData")){
                            List<DropdownData> dropdownData = ObrolioLauncherApplication.objectMapper.readValue(cursor.getString(cursor.getColumnIndex("value")), ObrolioLauncherApplication.objectMapper.getTypeFactory().constructParametricType(ArrayList.class, DropdownData.class));
                            ((GnAutoCompleteTextView)view).setDropdownData(dropdownData);
                        }else if(cursor.getString(cursor.getColumnIndex("attribute")).equals("selectedIndex")) {
                            // The stored text is read as an int child position, the same index
                            // saveAttributes counted, and that child is cast to GnRadioButton and
                            // checked.
                            int selectedIndex = cursor.getInt(cursor.getColumnIndex("value"));
                            GnRadioGroup radioGroup = ((GnRadioGroup)view);
                            radioGroup.isEventTrigger = true;
                            ((GnRadioButton)radioGroup.getChildAt(selectedIndex)).setChecked(true);
                        }
                        // The log line is written only after the attribute was applied without an
                        // exception.
                        Logger.log(Logger.LogCategory.SERVICE, logTag, "Widget attribute restored: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", "
                                + activity.getAgUser().getUserId() + ", " + layoutId + ", "
                                + widgetId + ", " + cursor.getString(cursor.getColumnIndex("attribute")) + ", " + cursor.getString(cursor.getColumnIndex("value")));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }while(cursor.moveToNext());
                }
                cursor.close();
            }
        }catch (Exception e){
            e.printStackTrace();
            // Closing the database on failure makes the next AppDatabase.getInstance create a
            // fresh helper.
            AppDatabase.closeDatabase();
        }
    }

    //Saves an attribute of the widget identified by widgetId and layoutId for the current user to the internal database.
    private static long insertAttribute(LayoutActivity activity, String layoutId, String widgetId, String attribute, String value){
        // Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails, and
        // also -1 when an exception is caught here.
        try {
            ContentValues cv = new ContentValues();
            // The key columns are the same five that hasAttribute, updateAttribute and
            // restoreAttributes match on.
            cv.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            cv.put("userId", activity.getAgUser().getUserId());
            cv.put("layoutId", layoutId);
            cv.put("widgetId", widgetId);
            cv.put("attribute", attribute);
            cv.put("value", value);
            Logger.log(Logger.LogCategory.SERVICE, logTag, "Widget attribute saved: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", "
                    + activity.getAgUser().getUserId() + ", " + layoutId + ", "
                    + widgetId + ", " + attribute + ", " + value);
            SQLiteDatabase db = AppDatabase.getInstance().openDatabase();
            return db.insert("WidgetAttributes", null, cv);
        }catch (Exception e){
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
        return -1;
    }

    //Updates an attribute of the widget identified by widgetId and layoutId for the current user in the internal database.
    private static long updateAttribute(LayoutActivity activity, String layoutId, String widgetId, String attribute, String value){
        // Returns the number of rows changed, or -1 when an exception is caught. The key columns
        // are rewritten with the values they are matched on, so in effect only value changes.
        try {
            ContentValues cv = new ContentValues();
            cv.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            cv.put("userId", activity.getAgUser().getUserId());
            cv.put("layoutId", layoutId);
            cv.put("widgetId", widgetId);
            cv.put("attribute", attribute);
            cv.put("value", value);

            Logger.log(Logger.LogCategory.SERVICE, logTag, "Widget attribute updated: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", "
                    + activity.getAgUser().getUserId() + ", " + layoutId + ", "
                    + widgetId + ", " + attribute + ", " + value);

            SQLiteDatabase db = AppDatabase.getInstance().openDatabase();
            return db.update("WidgetAttributes", cv,
                    "appId=? AND " +
                    "userId=? AND " +
                    "layoutId=? AND " +
                    "widgetId=? AND " +
                    "attribute=?", new String[]{
                    String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()),
                    String.valueOf(activity.getAgUser().getUserId()),
                    String.valueOf(layoutId),
                    String.valueOf(widgetId),
                    String.valueOf(attribute)});
        }catch (Exception e){
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
        return -1;
    }
}
