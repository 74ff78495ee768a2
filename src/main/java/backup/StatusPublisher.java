package backup;

import android.content.ContentValues;

import app.backup.AppDatabase;
import logging.Logger;

/**
 * Keeps each network status check as an event of the networkStatus table, where the history sync
 * (data.NetworkEventStore) reads it and sends it to the server.
 */
public final class StatusPublisher {

    private static final String TAG = StatusPublisher.class.getSimpleName();

    private StatusPublisher() {
    }

    public static void publish(StatusUpdate.Trigger trigger, String details, StatusUpdate.ConnectionState state) {
        try {
            ContentValues values = new ContentValues();
            values.put("eventTime", System.currentTimeMillis());
            values.put("eventType", trigger.name());
            values.put("connectionDetails", details);
            values.put("connectionStatus", state.name());
            AppDatabase.getInstance().openDatabase().insert("networkStatus", null, values);
            Logger.log(Logger.LogCategory.CONNECTION, TAG, trigger + " " + state + ": " + details);
        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
    }
}
