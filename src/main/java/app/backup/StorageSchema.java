package app.backup;

import android.database.sqlite.SQLiteDatabase;

/**
 * The apps each user installed (UserApplications); applicationName holds StringCipher text.
 */
public abstract class StorageSchema {

    public static void createTables(SQLiteDatabase db) {
        db.execSQL("create table if not exists userApplications(userId integer not null,applicationName text not null,isApk integer not null default 0);");
    }

    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTables(db);
    }
}
