package app.backup;

import android.database.sqlite.SQLiteDatabase;

/**
 * The users known on this device (UserStore). userId is stored as is; the other columns hold
 * StringCipher text: user name, password (p), NFC tag (n), the AG user's and the SSO user's JSON.
 */
public abstract class AppSchema {

    public static void createTables(SQLiteDatabase db) {
        db.execSQL("create table if not exists users(userId text not null,userName text,p text,n text,agUser text,ssoUser text);");
    }

    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTables(db);
    }
}
