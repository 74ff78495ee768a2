/*
 * Seeds a preference, a users row and a userApplications row with LegacyStringCipher values,
 * starts the app and reads each back in plain text through the new cipher and the stores; then
 * shows that a later migrateEncryption call leaves newly written legacy values alone.
 */
package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.obrolio.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.backup.AppDatabase;
import app.backup.UserApplications;
import app.backup.UserSession;
import app.backup.UserStore;
import app.diagnostics.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class EncryptionMigrationTest {

    @After
    public void closeDatabase() {
        // AppDatabase is reached through getInstance, so the database opened by one test is closed
        // here before the next one starts.
        AppDatabase.closeDatabase();
    }

    @Test
    public void startMovesLegacyValuesToTheNewCipherOnce() throws Exception {
        LegacyStringCipher legacy = LegacyStringCipher.INSTANCE;
        PrefsHelper.putDefaultString("PREF_KEY_LOGIN_NFC", legacy.encrypt("nfc-77"));
        ContentValues user = new ContentValues();
        user.put("userId", "7");
        user.put("userName", legacy.encrypt("anna"));
        user.put("p", legacy.encrypt("secret"));
        user.put("n", legacy.encrypt("nfc-77"));
        user.put("ssoUser", legacy.encrypt("{\"sso\":1}"));
        user.put("agUser", legacy.encrypt("{\"ag\":1}"));
        // Rows go in straight through the database, not through UserStore, so they keep the legacy
        // ciphertext the migration has to find.
        AppDatabase.getInstance().openDatabase().insert("users", null, user);
        ContentValues app = new ContentValues();
        // Here userId is an integer, while the users row stores it as the string "7".
        app.put("userId", 7);
        app.put("applicationName", legacy.encrypt("shop"));
        app.put("isApk", 1);
        AppDatabase.getInstance().openDatabase().insert("userApplications", null, app);

        AppRun.start();

        assertEquals("nfc-77", StringCipher.INSTANCE.decrypt(PrefsHelper.getDefaultString("PREF_KEY_LOGIN_NFC", null)));
        UserSession stored = UserStore.findUser("7");
        // The test expects the userName column to come back through getRefreshToken, p through
        // getEmail and n through getDisplayName.
        assertEquals("anna", stored.getRefreshToken());
        assertEquals("secret", stored.getEmail());
        assertEquals("nfc-77", stored.getDisplayName());
        assertEquals("{\"sso\":1}", stored.getServerUrl());
        assertEquals("{\"ag\":1}", stored.getUserJson());
        assertTrue(UserApplications.INSTANCE.isAppRegistered("shop"));

        String legacyAgain = legacy.encrypt("nfc-88");
        PrefsHelper.putDefaultString("PREF_KEY_LOGIN_NFC", legacyAgain);
        EncryptionMigration.INSTANCE.migrateEncryption();
        assertEquals(legacyAgain, PrefsHelper.getDefaultString("PREF_KEY_LOGIN_NFC", null));
    }
}
