/*
 * Owns the single SQLiteOpenHelper for the app's local database file and hands its writable
 * database to the store classes. getInstance builds the helper lazily from the application
 * context. closeDatabase closes the database and drops the helper, so the next getInstance builds
 * a new one; both methods are synchronized on the class. onCreate and onUpgrade pass the database
 * to the same six schema helpers in the same order.
 */
package app.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import logging.Logger;
import com.obrolio.ObrolioLauncherApplication;

public class AppDatabase extends SQLiteOpenHelper {
    private static final String logTag = "p5.s";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions
     * the next time the database is opened.
     */
    private static final int DATABASE_VERSION = 12;
    private static final String DATABASE_NAME = "obrolio.sqlite";
    private static AppDatabase instance;

    private AppDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized void closeDatabase(){
        Logger.log(Logger.LogCategory.DATABASE, logTag, "Destroying instance of database: " + DATABASE_NAME);
        if(instance != null){
            // Fetches the writable database, opening it if needed, and closes it before the
            // reference is cleared.
            instance.openDatabase().close();
            instance = null;
        }
    }

    public static synchronized AppDatabase getInstance(){
        if(instance == null){
            Logger.log(Logger.LogCategory.DATABASE, logTag, "Creating instance of database: " + DATABASE_NAME);
            // The application context outlives any activity, so the helper holds no reference to
            // an activity.
            instance = new AppDatabase(ObrolioLauncherApplication.application.getApplicationContext());
        }
        return instance;
    }

    public SQLiteDatabase openDatabase(){
        // Uses this helper, so a caller holding it still works after the singleton is dropped.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.log(Logger.LogCategory.DATABASE, logTag, "Assigning database instance to using services: " + DATABASE_NAME);
        AppSchema.createTables(db);
        StorageSchema.createTables(db);
        DataSchema.createTables(db);
        ScreenStateSchema.createTables(db);
        NetworkStatusTable.createNetworkStatusTable(db);
        DatabaseSchema.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppSchema.upgradeTables(db, oldVersion, newVersion);
        StorageSchema.upgradeTables(db, oldVersion, newVersion);
        DataSchema.upgradeTables(db, oldVersion, newVersion);
        ScreenStateSchema.upgradeTables(db, oldVersion, newVersion);
        NetworkStatusTable.upgradeNetworkStatusTable(db, oldVersion, newVersion);
        DatabaseSchema.onUpgrade(db, oldVersion, newVersion);
    }
}
