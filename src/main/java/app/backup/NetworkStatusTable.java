/*
 * Creates the networkStatus table, a log of network events keyed by an autoincrement id, with a
 * required eventTime and text columns for type, details and status. It is created both for new
 * databases and on upgrade.
 */
package app.backup;

import android.database.sqlite.SQLiteDatabase;

public abstract class NetworkStatusTable {

    public static void createNetworkStatusTable(SQLiteDatabase db) {
        String sb = "create table networkStatus(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "eventTime INTEGER NOT NULL," +
                "eventType  TEXT," +
                "connectionDetails TEXT," +
                "connectionStatus TEXT" +
                ");";
        db.execSQL(sb);
    }

    /**
     * Only an upgrade from version 7 creates the table, with the same columns as
     * createNetworkStatusTable; any other oldVersion leaves the schema unchanged.
     */
    public static void upgradeNetworkStatusTable(SQLiteDatabase db, int oldVersion, int newVersion) {

        switch (oldVersion) {
            case 7:
                String sb = "create table networkStatus(" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "eventTime INTEGER NOT NULL," +
                            "eventType  TEXT," +
                            "connectionDetails TEXT," +
                            "connectionStatus TEXT" +
                            ");";
                db.execSQL(sb);
                break;

        }
    }
}
