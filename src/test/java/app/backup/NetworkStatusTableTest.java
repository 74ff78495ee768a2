package app.backup;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTableTest {

    @Test
    public void createdTableKeepsNetworkEvents() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        NetworkStatusTable.createNetworkStatusTable(db);

        ContentValues event = new ContentValues();
        event.put("eventTime", 1700000000000L);
        event.put("eventType", "CONNECTIVITY_CHANGE");
        event.put("connectionStatus", "CONNECTED");
        db.insertOrThrow("networkStatus", null, event);

        try (Cursor cursor = db.rawQuery("select id, eventType, connectionStatus from networkStatus", null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(1, cursor.getLong(0));
            assertEquals("CONNECTIVITY_CHANGE", cursor.getString(1));
            assertEquals("CONNECTED", cursor.getString(2));
        }
    }
}
