/*
 * Records which applications each user has in the userApplications table, with application names
 * stored encrypted by StringCipher. Because the stored ciphertext for a name differs from save to
 * save, the private helpers scan rows and decrypt each name to compare plaintext.
 * saveUserApplication reuses the found ciphertext as its update key. The public checks first run
 * such a scan, then a SQL query that compares the name against a new encryption. Errors are
 * printed, close the database and count as false.
 */
package app.backup

import android.content.ContentValues
import android.database.Cursor
import app.security.StringCipher

object UserApplications {

    /**
     * isApk is compared with 1 to mean the row is an APK.
     */
    data class UserApp(var userId: Int, var applicationId: String?, var isApk: Int)

    /**
     * Maps the cursor's current row, decrypting applicationName back to plain text.
     */
    private fun readUserApp(cursor: Cursor): UserApp {
        return UserApp(
            userId        = cursor.getInt(cursor.getColumnIndex("userId")),
            applicationId = StringCipher.decrypt(cursor.getString(cursor.getColumnIndex("applicationName"))),
            isApk         = cursor.getInt(cursor.getColumnIndex("isApk"))
        )
    }

    /**
     * Reads every row of every user and decrypts each name, returning at the first match.
     * userId.toInt() runs once per row, so a non-numeric userId throws on the first row and the
     * catch returns false; with an empty table it is never parsed.
     */
    private fun hasUserApplication(userId: String, applicationId: String?): Boolean {
        val cursor = AppDatabase.getInstance().openDatabase().rawQuery(
           "SELECT * FROM userApplications", null
        )

        try {
            while (cursor.moveToNext()) {
                val userApp = readUserApp(cursor)
                if (userApp.userId == userId.toInt() && userApp.applicationId == applicationId) {
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AppDatabase.closeDatabase()
            return false
        } finally {
            cursor.close()
        }

        return false
    }

    /**
     * Ignores userId: a row from any user with isApk 1 and this decrypted name counts.
     */
    private fun isApkRegistered(appId: String): Boolean {
        val cursor = AppDatabase.getInstance().openDatabase().rawQuery(
            "SELECT * FROM userApplications", null
        )

        try {
            while (cursor.moveToNext()) {
                val userApp = readUserApp(cursor)

                if (userApp.isApk == 1 && userApp.applicationId == appId) {
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AppDatabase.closeDatabase()
            return false
        } finally {
            cursor.close()
        }

        return false
    }

    /** The ciphertext stored as the name of the user's application, or null when the user has no such row. */
    private fun storedApplicationName(userId: String, applicationId: String): String? {
        // Filters by userId in SQL so only that user's names are decrypted. It returns the stored
        // ciphertext, not the plain name, so the update can match that exact text. Exceptions are
        // not caught here and reach the caller's catch; use closes the cursor even on the early
        // return.
        AppDatabase.getInstance().openDatabase().rawQuery("SELECT applicationName FROM userApplications WHERE userId = ?", arrayOf(userId)).use { stored ->
            while (stored.moveToNext()) {
                if (StringCipher.decrypt(stored.getString(0)) == applicationId) {
                    return stored.getString(0)
                }
            }
        }
        return null
    }

    fun saveUserApplication(userId: String, applicationId: String?, isApk: Int) {
        try {
            // A null applicationId throws here, and the catch below skips the save.
            val encryptedName = StringCipher.encrypt(applicationId!!)
            val app = ContentValues().apply {
                put("userId", userId)
                put("applicationName", encryptedName)
                put("isApk", isApk)
            }

            // Checking first makes an existing (userId, application) row get updated instead of a
            // second row being inserted. The name is encrypted with a fresh salt each time, so the
            // row is matched by the ciphertext it holds.
            val storedName = storedApplicationName(userId, applicationId)
            // The update also writes the newly encrypted name, so the row's stored ciphertext is
            // replaced on every save while it still decrypts to the same application.
            if (storedName != null) {
                AppDatabase.getInstance().openDatabase().update("userApplications",
                        app,
                        "userId = ? AND applicationName = ?",
                        arrayOf(userId, storedName))
            } else {
                AppDatabase.getInstance().openDatabase().insert("userApplications", null, app)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AppDatabase.closeDatabase()
        }
    }

    /**
     * Returns true when any user's row with isApk 1 decrypts to appId, or when the ciphertext
     * query below finds a row; otherwise, and on any error, false.
     */
    fun isAppRegistered(appId: String): Boolean {
        var mustUpdate = false
        try {
            if (isApkRegistered(appId)) {
                return true
            }

            val result = AppDatabase.getInstance().openDatabase().rawQuery(
                    "SELECT \n                            * \n                        FROM userApplications \n                        WHERE \n                            isApk = '1' AND \n                            applicationName = ?".trimMargin(),
                    arrayOf(StringCipher.encrypt(appId)))

            if (result.count > 0) {
                mustUpdate = true
            }

            result.close()
        } catch (e: Exception) {
            e.printStackTrace()
            AppDatabase.closeDatabase()
        }

        return mustUpdate
    }

    /**
     * Same two-step check as isAppRegistered, but limited to one user and ignoring isApk; a null
     * applicationId throws at !! and ends in false.
     */
    fun userApplicationExists(userId: String, applicationId: String?): Boolean {
        var mustUpdate = false
        try {
            if (hasUserApplication(userId, applicationId)) {
                return true
            }

            val result = AppDatabase.getInstance().openDatabase().rawQuery(
                    "SELECT \n                            * \n                        FROM userApplications \n                        WHERE userId = ? AND \n                            applicationName = ?".trimMargin(),
                    arrayOf(userId, StringCipher.encrypt(applicationId!!))
            )

            if (result.count > 0) {
                mustUpdate = true
            }

            result.close()
        } catch (e: Exception) {
            e.printStackTrace()
            AppDatabase.closeDatabase()
        }

        return mustUpdate
    }
}
