/*
 * Exercises the launcher's local SQLite stores under Robolectric: UserStore for users,
 * UserApplications for apps registered per user, and VariableStore for app variables kept per user
 * id. The user test takes one user through insertion, lookups by name and password, by NFC id and
 * by user id, an update, a save from a server copy and deletion. It also reads the raw users table
 * to check that the name is not stored as plain text. The variable test puts a variable into
 * StorageHandler's map, saves it twice, and restores it after clearing its data. It takes the user
 * id from the activity's agUser.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.obrolio.AppRun;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.storage.StorageHandler;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's own SQLite database: the users known on the device and the saved app variables. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {

    @Test
    public void userIsStoredEncryptedFoundUpdatedAndDeleted() throws Exception {
        // Arguments in order: user id "7", name, password, NFC id "04A1", a null, and the user as
        // JSON.
        UserStore.insertUser("7", "anna", "secret", "04A1", null, "{\"userId\":\"7\",\"userName\":\"anna\",\"company\":\"c\"}");

        // The record found by name and password reports the user id "7" as its access token.
        assertEquals("7", UserStore.findUser("anna", "secret").getAccessToken());
        // The record found by NFC id reports the name as its refresh token.
        assertEquals("anna", UserStore.findUserByNfc("04A1").getRefreshToken());
        // The company comes from the JSON passed at insertion.
        assertEquals("c", UserStore.findUserById("7").getUser().getCompany());
        // The raw query reads the column as stored, so its value differing from "anna" shows the
        // name is not kept in plain text.
        try (Cursor raw = AppDatabase.getInstance().openDatabase().rawQuery("SELECT userName FROM users WHERE userId = ?", new String[]{"7"})) {
            assertTrue(raw.moveToNext());
            assertNotEquals("anna", raw.getString(0));
        }

        // Only the password argument is set. Afterwards the old password no longer finds the user,
        // and the new one does.
        UserStore.updateUser("7", null, "changed", null, null, null);
        assertNull(UserStore.findUser("anna", "secret"));
        // The record's display name holds the NFC id given at insertion.
        assertEquals("04A1", UserStore.findUser("anna", "changed").getDisplayName());

        AgUserAndroid fromServer = ObrolioLauncherApplication.objectMapper.readValue("{\"userId\":\"7\",\"userName\":\"anna\",\"company\":\"d\"}", AgUserAndroid.class);
        // saveUser with a server copy of the same user id replaces the stored user rather than
        // adding one: the count is still 1 and the company becomes "d".
        UserStore.saveUser(fromServer);
        assertEquals(1, UserStore.getUsers().size());
        assertEquals("d", UserStore.findUserByName("anna").getUser().getCompany());

        // Deleting by name removes the user, so the lookup by id then gives null.
        UserStore.deleteUser("anna");
        assertNull(UserStore.findUserById("7"));
    }

    @Test
    public void aUsersAppSavedAgainAsApkIsRegisteredAsApk() {
        // Saving with 0 leaves "demo" unregistered. Saving the same user and app again with 1
        // registers it.
        UserApplications.INSTANCE.saveUserApplication("7", "demo", 0);
        assertFalse(UserApplications.INSTANCE.isAppRegistered("demo"));

        UserApplications.INSTANCE.saveUserApplication("7", "demo", 1);
        assertTrue(UserApplications.INSTANCE.isAppRegistered("demo"));
    }

    @Test
    public void variablesAreSavedUpdatedRestoredAndDeletedPerUser() throws Exception {
        LayoutActivity activity = AppRun.start();
        // VariableStore takes the user id "7" from activity.agUser, and the SQL check below
        // filters on that id.
        activity.agUser = ObrolioLauncherApplication.objectMapper.readValue("{\"userId\":\"7\",\"userName\":\"anna\"}", AgUserAndroid.class);
        Variable count = new Variable();
        count.setId("count");
        count.setDataType(DataType.NUMBER);
        count.setData(new DtNumber(5L));
        StorageHandler.getInstance().getVariables().put("count", count);

        VariableStore.saveVariables(activity);
        count.setData(new DtNumber(6L));
        // The second save of the same variable updates its row instead of adding one, so the count
        // stays at 1.
        VariableStore.saveVariables(activity);
        try (Cursor rows = AppDatabase.getInstance().openDatabase().rawQuery("SELECT value FROM Variables WHERE userId = ?", new String[]{"7"})) {
            assertEquals(1, rows.getCount());
        }
        // Clearing the data means that only the restore can bring back a value.
        count.setData(null);

        // The restore reports true and puts back the last saved value, 6, not the first, 5.
        assertTrue(VariableStore.restoreVariables(activity));
        assertEquals("6", count.getData().toString());

        VariableStore.deleteVariables(activity);
        // After deletion the user has no rows left, so the restore reports false.
        assertFalse(VariableStore.restoreVariables(activity));
    }
}
