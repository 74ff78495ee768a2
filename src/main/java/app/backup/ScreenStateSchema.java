/*
 * Defines the four tables that hold saved screen state: widget values, widget attributes, variable
 * values and the screen stack. Every table is scoped by appId and userId. None of them has a
 * primary key or unique constraint, so the stores avoid duplicate rows themselves; for example,
 * VariableStore checks for an existing row before inserting.
 */
package app.backup;

import android.database.sqlite.SQLiteDatabase;

public abstract class ScreenStateSchema {

    public static void createTables(SQLiteDatabase db) {
        db.execSQL("create table Widgets(appId text not null,userId text not null,layoutId text not null,widgetId text not null,value text);");
        db.execSQL("create table WidgetAttributes(appId text not null,userId text not null,layoutId text not null,widgetId text not null,attribute text not null,value text);");
        db.execSQL("create table Variables(appId text not null,userId text not null,variableId text not null,value text);");
        // stackIndex is a text column, so readers cast it to INTEGER to order it numerically.
        db.execSQL("create table Stack(appId text not null,userId text not null,stackIndex text not null,layoutId text not null);");
    }

    /**
     * Only an upgrade from version 6 creates these tables, using the same statements as
     * createTables; any other oldVersion changes nothing.
     */
    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 6:
                db.execSQL("create table Widgets(appId text not null,userId text not null,layoutId text not null,widgetId text not null,value text);");
                db.execSQL("create table WidgetAttributes(appId text not null,userId text not null,layoutId text not null,widgetId text not null,attribute text not null,value text);");
                db.execSQL("create table Variables(appId text not null,userId text not null,variableId text not null,value text);");
                db.execSQL("create table Stack(appId text not null,userId text not null,stackIndex text not null,layoutId text not null);");
                break;
        }
    }

}
