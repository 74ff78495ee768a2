/*
 * Reads and writes the users table through AppDatabase. Lookups by user id are SQL queries. Every
 * other lookup loads and decrypts all rows through getUsers and readUser, then compares them in
 * memory and returns the first match. Writes encrypt through StringCipher. saveUser picks insert
 * or update by first calling findUser. Several public methods only forward to another one.
 * Database errors are printed and close the shared database, and the method then returns null, an
 * empty list, -1 or 0.
 */
package app.backup;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.security.StringCipher;

/**
 * The users known on this device, in the users table: the user id as is, every other column
 * encrypted with StringCipher. The encryption is salted, so rows are matched on anything but the
 * user id by reading and decrypting them. A UserSession carries a row as EncryptionMigration reads
 * it: accessToken = user id, refreshToken = user name, email = password, displayName = NFC tag,
 * serverUrl = SSO user JSON, userJson = AG user JSON. On update, a null argument keeps the stored
 * column.
 */
public abstract class UserStore {

    /**
     * Used by insert, update and delete. The SELECT statements spell the table name out
     * themselves.
     */
    private static final String TABLE = "users";

    /** Opens the database, creating or upgrading its tables. */
    public static void initialize() {
        AppDatabase.getInstance().openDatabase();
    }

    /**
     * Only the first matching row is read. The table has no unique key on userId, so with
     * duplicate rows the first one the query yields wins. Null means both "not found" and "read
     * failed".
     */
    public static UserSession findUser(String userId) {
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getInstance().openDatabase().rawQuery("SELECT * FROM users WHERE userId = ?", new String[]{userId});
            return cursor.moveToNext() ? readUser(cursor) : null;
        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same as findUser(userId).
     */
    public static UserSession findUserById(String userId) {
        return findUser(userId);
    }

    /**
     * Same as findUser(userId).
     */
    public static UserSession findByUserId(String userId) {
        return findUser(userId);
    }

    /**
     * Decrypts every stored row on each call. Objects.equals lets a null argument match a stored
     * value that reads back as null.
     */
    public static UserSession findUser(String userName, String password) {
        for (UserSession user : getUsers()) {
            if (Objects.equals(user.getRefreshToken(), userName) && Objects.equals(user.getEmail(), password)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Same as findUser(userName, password).
     */
    public static UserSession findUserByCredentials(String userName, String password) {
        return findUser(userName, password);
    }

    /**
     * The first user in stored order with this name wins.
     */
    public static UserSession findUserByName(String userName) {
        for (UserSession user : getUsers()) {
            if (Objects.equals(user.getRefreshToken(), userName)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Unlike the name checks, a null tag never matches any user.
     */
    public static UserSession findUserByNfc(String nfc) {
        for (UserSession user : getUsers()) {
            if (nfc != null && nfc.equals(user.getDisplayName())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Both the name and the tag must match. A null tag matches nothing.
     */
    public static UserSession findUserByNameAndNfc(String userName, String nfc) {
        for (UserSession user : getUsers()) {
            if (Objects.equals(user.getRefreshToken(), userName) && nfc != null && nfc.equals(user.getDisplayName())) {
                return user;
            }
        }
        return null;
    }

    /** Every stored user, decrypted; empty when none or the table cannot be read. */
    public static List<UserSession> getUsers() {
        List<UserSession> users = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A row that fails to decrypt or read throws inside the loop, so the users read before
            // it are returned and the rest are dropped.
            cursor = AppDatabase.getInstance().openDatabase().rawQuery("SELECT * FROM users", null);
            while (cursor.moveToNext()) {
                users.add(readUser(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return users;
    }

    /**
     * Every column is encrypted, null arguments included, unlike updateUser. No check for an
     * existing user is made, so calling this twice for one id leaves two rows; saveUser avoids
     * that.
     */
    public static long insertUser(String userId, String userName, String password, String nfc, String ssoUserJson, String agUserJson) {
        try {
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("userName", StringCipher.INSTANCE.encrypt(userName));
            values.put("p", StringCipher.INSTANCE.encrypt(password));
            values.put("n", StringCipher.INSTANCE.encrypt(nfc));
            values.put("ssoUser", StringCipher.INSTANCE.encrypt(ssoUserJson));
            values.put("agUser", StringCipher.INSTANCE.encrypt(agUserJson));
            return AppDatabase.getInstance().openDatabase().insert(TABLE, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
            return -1;
        }
    }

    /**
     * Same as insertUser.
     */
    public static long create(String userId, String userName, String password, String nfc, String ssoUserJson, String agUserJson) {
        return insertUser(userId, userName, password, nfc, ssoUserJson, agUserJson);
    }

    /**
     * When every argument is null, nothing is written and 0 is returned without opening the
     * database. Otherwise every row with this userId is updated, and the count of those rows is
     * returned.
     */
    public static int updateUser(String userId, String userName, String password, String nfc, String ssoUserJson, String agUserJson) {
        try {
            ContentValues values = new ContentValues();
            putEncrypted(values, "userName", userName);
            putEncrypted(values, "p", password);
            putEncrypted(values, "n", nfc);
            putEncrypted(values, "ssoUser", ssoUserJson);
            putEncrypted(values, "agUser", agUserJson);
            if (values.size() == 0) {
                return 0;
            }
            return AppDatabase.getInstance().openDatabase().update(TABLE, values, "userId = ?", new String[]{userId});
        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
            return 0;
        }
    }

    /**
     * Same as updateUser.
     */
    public static int update(String userId, String userName, String password, String nfc, String ssoUserJson, String agUserJson) {
        return updateUser(userId, userName, password, nfc, ssoUserJson, agUserJson);
    }

    /** Updates the user's row when there is one, else inserts it. */
    public static void saveUser(String userId, String userName, String password, String nfc, String ssoUserJson, String agUserJson) {
        // findUser also returns null when the read fails, so a read error leads to an insert, not
        // an update.
        if (findUser(userId) == null) {
            insertUser(userId, userName, password, nfc, ssoUserJson, agUserJson);
        } else {
            updateUser(userId, userName, password, nfc, ssoUserJson, agUserJson);
        }
    }

    /** Saves the AG user as JSON under its id and name. */
    public static void saveUser(AgUserAndroid user) {
        try {
            // Password, tag and SSO JSON are passed as null. On update the stored values stay; on
            // insert they are encrypted as null. If serialization fails, nothing is saved.
            saveUser(user.getUserId(), user.getUserName(), null, null, null, ObrolioLauncherApplication.objectMapper.writeValueAsString(user));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every user with this name. Each delete goes by user id, so it also removes any other
     * row that shares that id.
     */
    public static void deleteUser(String userName) {
        for (UserSession user : getUsers()) {
            if (Objects.equals(user.getRefreshToken(), userName)) {
                deleteById(user.getAccessToken());
            }
        }
    }

    /**
     * A null tag deletes nothing.
     */
    public static void deleteUserByNfc(String nfc) {
        for (UserSession user : getUsers()) {
            if (nfc != null && nfc.equals(user.getDisplayName())) {
                deleteById(user.getAccessToken());
            }
        }
    }

    /**
     * The display name, in the given language, of the app with this id as a stored user's apps
     * list gives it; the app id itself when no stored user has the app.
     */
    public static String getApplicationName(String appId, String locale) {
        // Users are checked in stored order, and the first app whose name equals appId wins. A
        // null appId matches nothing, so null is returned.
        for (UserSession session : getUsers()) {
            AgUserAndroid user = session.getUser();
            if (user == null || user.getApplications() == null) {
                continue;
            }
            for (AgAppAndroid app : user.getApplications()) {
                if (appId != null && appId.equals(app.getName())) {
                    return app.getDisplayNameByLocale(locale);
                }
            }
        }
        return appId;
    }

    /**
     * Removes every row with this user id.
     */
    private static void deleteById(String userId) {
        try {
            AppDatabase.getInstance().openDatabase().delete(TABLE, "userId = ?", new String[]{userId});
        } catch (Exception e) {
            e.printStackTrace();
            AppDatabase.closeDatabase();
        }
    }

    /**
     * Only null keeps the stored column. An empty string is still encrypted and overwrites it.
     */
    private static void putEncrypted(ContentValues values, String column, String value) {
        if (value != null) {
            values.put(column, StringCipher.INSTANCE.encrypt(value));
        }
    }

    /**
     * Columns are looked up by name with getColumnIndexOrThrow, so a missing column throws
     * IllegalArgumentException, which the calling method catches.
     */
    private static UserSession readUser(Cursor cursor) {
        UserSession user = new UserSession();
        user.setAccessToken(cursor.getString(cursor.getColumnIndexOrThrow("userId")));
        user.setRefreshToken(StringCipher.INSTANCE.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("userName"))));
        user.setEmail(StringCipher.INSTANCE.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("p"))));
        user.setDisplayName(StringCipher.INSTANCE.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("n"))));
        user.setServerUrl(StringCipher.INSTANCE.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("ssoUser"))));
        user.setUserJson(StringCipher.INSTANCE.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("agUser"))));
        return user;
    }
}
