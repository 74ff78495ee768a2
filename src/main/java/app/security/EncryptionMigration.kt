/*
 * Converts stored data from LegacyStringCipher to StringCipher, once, on API 26 (O) and above.
 * migrateEncryption sets a preference flag, then rewrites the NFC login preference, reads every
 * users and userApplications row through the query helpers (whose map functions decrypt with
 * LegacyStringCipher), and writes them back. Users go to UserStore.saveUser; applications are
 * updated in place with a StringCipher-encrypted applicationName. Rows that fail to map are
 * skipped, and a failing query closes the database and returns what was collected so far.
 */
package app.security

import android.content.ContentValues
import android.database.Cursor
import android.os.Build
import app.backup.AppDatabase
import app.backup.UserApplications
import app.backup.UserSession
import app.backup.UserStore
import app.diagnostics.AppShortcuts
import app.diagnostics.PrefsHelper

object EncryptionMigration {
    /**
     * Builds a UserSession from the current cursor row: the userId column is stored as read, and
     * the other five columns pass through LegacyStringCipher.decrypt; any exception propagates to
     * the caller's per-row catch.
     */
    private fun mapUser(cursor: Cursor): UserSession {
        return UserSession().apply {
            accessToken = cursor.getString(cursor.getColumnIndex("userId"))
            refreshToken = LegacyStringCipher.decrypt(cursor.getString(cursor.getColumnIndex("userName")))
            email = LegacyStringCipher.decrypt(cursor.getString(cursor.getColumnIndex("p")))
            displayName = LegacyStringCipher.decrypt(cursor.getString(cursor.getColumnIndex("n")))
            userJson = LegacyStringCipher.decrypt(cursor.getString(cursor.getColumnIndex("agUser")))
            serverUrl = LegacyStringCipher.decrypt(cursor.getString(cursor.getColumnIndex("ssoUser")))
        }
    }
    /**
     * Only applicationName is decrypted; userId and isApk are read as plain integers.
     */
    private fun mapApplication(cursor: Cursor): UserApplications.UserApp {
        return UserApplications.UserApp(
            cursor.getInt(cursor.getColumnIndex("userId")),
            LegacyStringCipher.decrypt(cursor.getString(cursor.getColumnIndex("applicationName"))),
            cursor.getInt(cursor.getColumnIndex("isApk"))
        )
    }
    /**
     * Reads all userApplications rows; a row whose mapping throws is logged and skipped, so one
     * bad row does not end the loop.
     */
    private fun queryApplications(): MutableList<UserApplications.UserApp> {
        val applications = mutableListOf<UserApplications.UserApp>()
        val cursor = AppDatabase.getInstance().openDatabase().rawQuery("SELECT * FROM userApplications ", null)
        try {
            while (cursor.moveToNext()) {
                try {
                    val userApplication = mapApplication(cursor)
                    applications.add(userApplication)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A cursor-level failure closes the shared database, but the partial list is still
            // returned.
            AppDatabase.closeDatabase()
        } finally {
            // Runs on every path, so the cursor is closed even after a failure.
            cursor.close()
        }
        return applications
    }
    /**
     * Same pattern as queryApplications, for the users table.
     */
    private fun queryUsers(): MutableList<UserSession> {
        val users = mutableListOf<UserSession>()
        val cursor = AppDatabase.getInstance().openDatabase().rawQuery("SELECT * FROM users", null)
        try {
            while (cursor.moveToNext()) {
                try {
                    val user = mapUser(cursor)
                    users.add(user)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AppDatabase.closeDatabase()
        } finally {
            cursor.close()
        }
        return users
    }
    fun migrateEncryption() {
        // CHECK IF MIGRATED
        if (AppShortcuts.isSdkBelow(Build.VERSION_CODES.O)) return
        if (PrefsHelper.hasDefaultPrefix("PREF_KEY_MIGRATE_ENC")) return
        // The flag is written before any data is touched, so later calls return early even if this
        // run throws partway.
        PrefsHelper.putDefaultBoolean("PREF_KEY_MIGRATE_ENC", true)

        // NFC
        if (StringCipher.decrypt(PrefsHelper.getDefaultString("PREF_KEY_LOGIN_NFC", null)) == null) {
            val decrypted = LegacyStringCipher.decrypt(PrefsHelper.getDefaultString("PREF_KEY_LOGIN_NFC", null))
            PrefsHelper.putDefaultString("PREF_KEY_LOGIN_NFC", if (decrypted != null) StringCipher.encrypt(decrypted).toString() else null)
        }
        // USERS
        val users = queryUsers()
        for (user in users) {
            UserStore.saveUser(user.accessToken, user.refreshToken, user.email, user.displayName, user.serverUrl, user.userJson)
        }
        // USERS APPS
        val userApps = queryApplications()
        for (usApp in userApps) {
            val values = ContentValues().apply {
                put("userId", usApp.userId)
                put("applicationName", StringCipher.encrypt(usApp.applicationId))
                put("isApk", usApp.isApk)
            }
            // Rows are matched by userId and the legacy encryption of the application name, so a
            // row is updated only when LegacyStringCipher.encrypt reproduces the value stored in
            // that column.
            val db = AppDatabase.getInstance().openDatabase()
            db.update(
                "userApplications",
                values,
                "userId = ? AND applicationName = ?",
                arrayOf("${usApp.userId}", LegacyStringCipher.encrypt(usApp.applicationId))
            )
        }
    }
}
