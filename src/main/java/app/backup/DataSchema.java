package app.backup;

import android.database.sqlite.SQLiteDatabase;

/**
 * Mails waiting to be sent (crash reports and mails of the apps): recipients, subject, body,
 * attached files as JSON (name to path), the user, the status and the server's answer.
 */
public abstract class DataSchema {

    public static void createTables(SQLiteDatabase db) {
        db.execSQL("create table if not exists emails(id integer primary key autoincrement,subject text,body text,recipients text,cc text,bcc text,files text,user text,status text,response text);");
    }

    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTables(db);
    }
}
