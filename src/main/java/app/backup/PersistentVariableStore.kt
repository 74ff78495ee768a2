/*
 * Reads and writes rows of the persistentVariables table, keyed by the pair (varId, appId),
 * through the shared AppDatabase connection. Values are stored as dtToJsonString text and parsed
 * back with BackupManager.parseDataValue, using the row's type column to choose the DataType.
 * Insert, update and delete each call variableExists first, so insert skips existing pairs and
 * update and delete do nothing for missing ones. Each method catches any exception, prints it and
 * closes the database, then returns false, null or the list built so far.
 */
package app.backup

import android.content.ContentValues
import com.obrolio.entities.DataType
import com.obrolio.storage.GnValue
import logging.Logger
import logging.Logger.LogCategory

object PersistentVariableStore {

    private val TAG = javaClass.simpleName

    /**
     * Inserts a new persistent variable into the data base
     */
    fun insertVariable(id: String, appId: String, type: DataType, defaultValue: GnValue?, value: GnValue?) {
        try {
            // The table has no unique constraint, so this check is what keeps a second row with
            // the same (varId, appId) from being inserted.
            if (variableExists(id, appId)) {
                Logger.log(LogCategory.DATABASE, TAG, "Variable not inserted: $appId , already exists.")
                return
            }

            val variable = ContentValues()
            // A null value becomes SQL NULL rather than JSON text, so reading it back hands
            // parseDataValue a null string.
            if (value == null) {
                variable.putNull("value")
            } else {
                variable.put("value", value.dtToJsonString())
            }

            if (defaultValue == null) {
                variable.putNull("defaultValue")
            } else {
                variable.put("defaultValue", defaultValue.dtToJsonString())
            }

            variable.put("varId", id)
            variable.put("appId", appId)
            // Stored as the DataType's value text, which getDataTypeByValue maps back to a
            // DataType when rows are read.
            variable.put("type", type.value)

            // The returned row id, or -1 when the insert fails, is not checked.
            AppDatabase.getInstance().openDatabase().insert("persistentVariables", null, variable)
        } catch (e: Exception) {
            e.printStackTrace()
            AppDatabase.closeDatabase()
        }
    }

    /**
     * Checks if variables exits in database
     */
    fun variableExists(id: String, appId: String?): Boolean {
        // Stays false when the query throws, so an error reads as "no such variable".
        var exists = false
        try {
            // a null appId is matched as the text "null"
            val result = AppDatabase.getInstance().openDatabase().rawQuery(
                    "SELECT \n                            * \n                        FROM persistentVariables \n                        WHERE varId = ? AND \n                            appId = ?".trimMargin(),
                    arrayOf(id, appId.toString())
            )

            // Only the row count decides the answer; no column is read.
            if (result.count > 0) {
                exists = true
            }

            result.close()
        } catch (e: Exception) {
            e.printStackTrace()
            AppDatabase.closeDatabase()
        }

        return exists
    }

    /**
     * Updates an existing variable
     */
    fun updateVariable(id: String, appId: String, defaultValue: GnValue?, value: GnValue?) {
        try {
            // Both columns are always written, so passing null clears a stored value instead of
            // leaving it as it was; the type column is never changed here.
            val variable = ContentValues()
            if (value == null) {
                variable.putNull("value")
            } else {
                variable.put("value", value.dtToJsonString())
            }

            if (defaultValue == null) {
                variable.putNull("defaultValue")
            } else {
                variable.put("defaultValue", defaultValue.dtToJsonString())
            }

            // For a missing pair nothing is written and no row is created.
            if (variableExists(id, appId)) {
                // if exists update
                AppDatabase.getInstance().openDatabase().update("persistentVariables",
                        variable,
                        "varId = ? AND appId = ?",
                        arrayOf(id, appId))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AppDatabase.closeDatabase()
        }
    }

    /**
     * Returns every row stored under appId, in cursor order; the list is empty when there is no
     * match, and if reading fails partway it keeps the rows read before the failure.
     */
    fun listVariablesByAppId(appId: String?): List<PersistentVariable> {
        val variables = ArrayList<PersistentVariable>()

        try {
            // a null appId is matched as the text "null"
            val result = AppDatabase.getInstance().openDatabase().rawQuery(
                    "SELECT \n                            * \n                        FROM persistentVariables \n                        WHERE appId = ?".trimMargin(),
                    arrayOf(appId.toString()))

            try {
            // The count check comes first because the do-while reads the first row
            // unconditionally, and on an empty cursor that read would throw.
            if (result.count > 0) {
                result.moveToFirst()

                do {
                    // type is read twice: once as raw text for the result, and once converted to a
                    // DataType that drives parsing of both stored values.
                    variables.add(PersistentVariable(
                            result.getString(result.getColumnIndex("varId")),
                            result.getString(result.getColumnIndex("appId")),
                            result.getString(result.getColumnIndex("type")),
                            BackupManager.parseDataValue(DataType.getDataTypeByValue(result.getString(result.getColumnIndex("type"))), result.getString(result.getColumnIndex("defaultValue"))),
                            BackupManager.parseDataValue(DataType.getDataTypeByValue(result.getString(result.getColumnIndex("type"))), result.getString(result.getColumnIndex("value")))
                    ))
                } while (result.moveToNext())
            }

            } finally {
                result.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AppDatabase.closeDatabase()
        }

        return variables
    }

    /**
     * Returns the first row matching the pair, or null when there is none or the query fails.
     */
    fun getVariable(id: String, appId: String?): PersistentVariable? {
        try {
            // a null appId is matched as the text "null"
            val result = AppDatabase.getInstance().openDatabase().rawQuery(
                    "SELECT \n                            * \n                        FROM persistentVariables \n                        WHERE varId = ? AND \n                            appId = ?".trimMargin(),
                    arrayOf(id, appId.toString()))

            try {
            if (result.count > 0) {
                result.moveToFirst()

                val variable = PersistentVariable(
                        result.getString(result.getColumnIndex("varId")),
                        result.getString(result.getColumnIndex("appId")),
                        result.getString(result.getColumnIndex("type")),
                        BackupManager.parseDataValue(DataType.getDataTypeByValue(result.getString(result.getColumnIndex("type"))), result.getString(result.getColumnIndex("defaultValue"))),
                        BackupManager.parseDataValue(DataType.getDataTypeByValue(result.getString(result.getColumnIndex("type"))), result.getString(result.getColumnIndex("value"))))
                result.close()
                return variable
            }

            } finally {
                result.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AppDatabase.closeDatabase()
        }

        return null
    }

    /**
     * True only if the pair existed and delete removed at least one row; if two rows share the
     * pair, both are deleted and the count of 2 still gives true.
     */
    fun deleteVariable(id: String, appId: String): Boolean {
        try {
            if (variableExists(id, appId)) {
                return AppDatabase.getInstance().openDatabase().delete(
                        "persistentVariables",
                        "varId = ? AND appId = ?",
                        arrayOf(id, appId)
                ) != 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AppDatabase.closeDatabase()
        }

        return false
    }
}
