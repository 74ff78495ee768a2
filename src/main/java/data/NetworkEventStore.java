package data;

import android.database.Cursor;

import java.util.LinkedHashSet;
import java.util.Set;

import app.backup.AppDatabase;
import backup.StatusUpdate;

/**
 * Reads and removes the network status events kept in the networkStatus table (eventType and
 * connectionStatus hold the names of StatusUpdate's values).
 */
public final class NetworkEventStore {

    private NetworkEventStore() {
    }

    /** Every stored event in the order stored; empty when none or the table cannot be read. */
    public static Set<PendingNetworkEvent> getAll() {
        Set<PendingNetworkEvent> events = new LinkedHashSet<>();
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getInstance().openDatabase().rawQuery("SELECT * FROM networkStatus ORDER BY id", null);
            while (cursor.moveToNext()) {
                events.add(new PendingNetworkEvent(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        StatusUpdate.Trigger.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("eventType"))),
                        cursor.getLong(cursor.getColumnIndexOrThrow("eventTime")),
                        cursor.getString(cursor.getColumnIndexOrThrow("connectionDetails")),
                        StatusUpdate.ConnectionState.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("connectionStatus")))));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }

    public static void remove(long id) {
        try {
            AppDatabase.getInstance().openDatabase().delete("networkStatus", "id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
    }
}
