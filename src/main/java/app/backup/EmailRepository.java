/*
 * Static access to the queued mails in the emails table, always through AppDatabase's shared
 * database. saveEmail writes the files map as a JSON object. getPendingEmails reads the pending
 * rows back and rebuilds that map with readFiles. removeEmail deletes a sent mail by id, and
 * saveResponse keeps the server's reply on a mail that stays queued. Every method catches any
 * exception, prints it and closes the shared database, then returns -1, an empty or partial set,
 * or nothing.
 */
package app.backup;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The mails waiting to be sent, kept in the emails table of the app database (DataSchema).
 */
public final class EmailRepository {

    /**
     * All members are static, so the class is never instantiated.
     */
    private EmailRepository() {
    }

    /** Queues a mail; returns its row id, or -1 when it could not be stored. */
    public static long saveEmail(String subject, String body, String to, String cc, String bcc,
                                 Map<String, String> files, String user, String status) {
        try {
            ContentValues values = new ContentValues();
            values.put("subject", subject);
            values.put("body", body);
            values.put("recipients", to);
            values.put("cc", cc);
            values.put("bcc", bcc);
            // A null files map is stored as SQL NULL, and readFiles turns it back into an empty
            // map rather than null.
            values.put("files", files == null ? null : new JSONObject(files).toString());
            values.put("user", user);
            values.put("status", status);
            // SQLiteDatabase.insert itself returns -1 when the row cannot be inserted, so callers
            // see -1 for both a failed insert and an exception.
            return AppDatabase.getInstance().openDatabase().insert("emails", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
            return -1;
        }
    }

    /** The mails whose status is still the default one; empty when none or the table cannot be read. */
    public static HashSet<EmailMessage> getPendingEmails() {
        // EmailMessage equality uses only the id, so the set holds one mail per row id and does
        // not keep row order.
        HashSet<EmailMessage> emails = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getInstance().openDatabase().rawQuery(
                    "SELECT * FROM emails WHERE status = ?", new String[]{EmailMessage.defaultStatus});
            // An exception in any row, such as malformed files JSON, ends the loop, and the mails
            // read before it are still returned.
            while (cursor.moveToNext()) {
                emails.add(new EmailMessage(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("subject")),
                        cursor.getString(cursor.getColumnIndexOrThrow("body")),
                        cursor.getString(cursor.getColumnIndexOrThrow("recipients")),
                        cursor.getString(cursor.getColumnIndexOrThrow("cc")),
                        cursor.getString(cursor.getColumnIndexOrThrow("bcc")),
                        readFiles(cursor.getString(cursor.getColumnIndexOrThrow("files"))),
                        cursor.getString(cursor.getColumnIndexOrThrow("user")),
                        cursor.getString(cursor.getColumnIndexOrThrow("status"))));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
        } finally {
            // The cursor is closed in finally, so it is released on the error path too.
            if (cursor != null) {
                cursor.close();
            }
        }
        return emails;
    }

    public static void removeEmail(EmailMessage message) {
        try {
            // A null message throws inside the try and is handled like any database error. An id
            // with no row deletes nothing.
            AppDatabase.getInstance().openDatabase().delete("emails", "id = ?", new String[]{String.valueOf(message.getId())});
        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
    }

    /** Keeps the server's answer to a mail that was not sent; the mail stays queued. */
    public static void saveResponse(String id, String response) {
        try {
            ContentValues values = new ContentValues();
            values.put("response", response);
            // Only the response column is written and status stays "pending", so getPendingEmails
            // keeps returning this mail.
            AppDatabase.getInstance().openDatabase().update("emails", values, "id = ?", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
    }

    /**
     * A non-JSON string throws JSONException to the caller. An object such as
     * {"a.png":"/files/a.png"} gives one entry, a.png to /files/a.png.
     */
    private static Map<String, String> readFiles(String json) throws org.json.JSONException {
        Map<String, String> files = new LinkedHashMap<>();
        if (json != null) {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                files.put(key, object.getString(key));
            }
        }
        return files;
    }
}
