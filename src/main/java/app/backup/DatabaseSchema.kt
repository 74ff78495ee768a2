/*
 * Creates the persistentVariables table, either on a fresh database or when an older schema is
 * upgraded. Both paths run the same CREATE statement, so the table always has five text columns,
 * of which only varId, appId and type are NOT NULL.
 */
package app.backup

import android.database.sqlite.SQLiteDatabase

object DatabaseSchema {

    /**
     * Creates tables of the database
     */
    @JvmStatic
    fun createTables(db: SQLiteDatabase) {
        db.execSQL("create table persistentVariables\n                                                (varId TEXT NOT NULL,\n                                                appId TEXT NOT NULL,\n                                                type TEXT NOT NULL,\n                                                defaultValue TEXT,\n                                                value TEXT);")
    }

    /**
     * Adds the persistentVariables table when upgrading from versions 1 to 10
     */
    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only oldVersion 1 through 10 adds the table: 4 creates it, while 11 leaves the schema
        // unchanged. newVersion is not read.
        when (oldVersion) {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10 -> {
                db.execSQL("create table persistentVariables\n                                                (varId TEXT NOT NULL,\n                                                appId TEXT NOT NULL,\n                                                type TEXT NOT NULL,\n                                                defaultValue TEXT,\n                                                value TEXT);")
            }
        }
    }
}
