/*
 * Builds a debug view of a row set by keeping the source list as its rows and copying each row,
 * optionally reduced to a chosen column list, into an index-keyed map. In that map every nested
 * row set is itself wrapped as a DtRowsDebug with the same options. The toString override turns
 * the map into JSON with the application's Jackson mapper and strips a fixed set of internal keys
 * at every depth through removeRedundantFields, or returns a fixed notice when row output is off.
 */
package com.obrolio.entities.datatypes

import com.fasterxml.jackson.annotation.JsonIgnore
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.DataType
import com.obrolio.storage.RowDisplayOptions
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DtRowsDebug() : DtRows() {
    /**
     * Key is the 0-based position in the source list. The value is a copy of the source row,
     * column-filtered when a filter is set.
     */
    private val debugRows: MutableMap<Int, DtRow> = hashMapOf()

    /**
     * Serializes this object itself with the shared mapper; the source row list is left out of
     * that output by the JsonIgnore on getRows.
     */
    override fun dtToJsonString(): String? {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this)
    }

    /**
     * Copies rows into debugRows under keys 0, 1, 2 and so on in list order; the unchecked cast
     * lets a copied entry's value be replaced by a DtRowsDebug, so nested ROWS values are wrapped
     * at any depth.
     */
    @Suppress("UNCHECKED_CAST")
    fun enumerateRows(rows: DtRows, options: RowDisplayOptions?) {
        var index = 0
        rows.rows.forEach { row ->
            if (options?.getShowRowColumns() != null) {
                // keep only the requested columns
                val filteredRow = DtRow()
                row.entries
                    .filter { options.getShowRowColumns()!!.contains(it.key) }
                    .forEach { filteredRow[it.key] = it.value }
                debugRows[index++] = filteredRow
                for (entry in filteredRow.entries) {
                    // Nested row sets get the same options, so the column filter also applies
                    // inside them.
                    if (entry.value?.dataType == DataType.ROWS) {
                        (entry as MutableMap.MutableEntry<Any, Any>).setValue(DtRowsDebug(entry.value as DtRows, options))
                    }
                }
            } else {
                // Unfiltered rows are copied whole, so the wrapping below leaves the source
                // row's own entries untouched.
                val copiedRow = DtRow()
                row.entries.forEach { copiedRow[it.key] = it.value }
                debugRows[index++] = copiedRow
                for (entry in copiedRow.entries) {
                    if (entry.value?.dataType == DataType.ROWS) {
                        (entry as MutableMap.MutableEntry<Any, Any>).setValue(DtRowsDebug(entry.value as DtRows, options))
                    }
                }
            }
        }
    }

    fun setDebugRows(rows: DtRows, options: RowDisplayOptions?) = enumerateRows(rows, options)

    constructor(dtRows: DtRows?, options: RowDisplayOptions?) : this() {
        // The source list is stored as this object's rows as well as enumerated into debugRows.
        setRows(dtRows?.rows as MutableList<DtRow>)
        enumerateRows(dtRows, options)
    }

    /**
     * When isShowRowsEnabled is false nothing is serialized at all.
     */
    override fun toString(isShowRowsEnabled: Boolean): String {
        return if (isShowRowsEnabled) {
            // Two separate parses of the same JSON are used because keys are walked on the first
            // while the second is pruned, and removing keys from the object being iterated would
            // disturb its key iterator.
            val jsonObject = JSONObject(ObrolioLauncherApplication.objectMapper.writeValueAsString(debugRows))
            (removeRedundantFields(jsonObject, JSONObject(ObrolioLauncherApplication.objectMapper.writeValueAsString(debugRows)))).toString()
        } else {
            "Rows will not be printed due to speed issue it steals time in processing."
        }
    }

    @JsonIgnore
    override fun getRows(): MutableList<DtRow> {
        return super.getRows()
    }

    companion object {

        /**
         * Removes the internal fields found in [jsonObject] from [newJsonObject], recursing into
         * nested objects and arrays, and returns [newJsonObject].
         */
        @Throws(JSONException::class)
        fun removeRedundantFields(jsonObject: JSONObject, newJsonObject: JSONObject): JSONObject {
            // Example: {"0":{"a":{"dataType":"TEXT","v":1}}} loses only the nested dataType and
            // becomes {"0":{"a":{"v":1}}}.
            for (key in jsonObject.keys()) {
                when (key) {
                    "@class",
                    "dataType",
                    "referencedTable",
                    "trim",
                    "_rev",
                    "getPointerValue",
                    "xmlSettings",
                    "format",
                    "referencedColumn",
                    "containingRow_Id",
                    "valueAsString",
                    "column_Id" -> newJsonObject.remove(key)
                    else -> {
                        val value  = jsonObject.get(key)
                        val originalValue = newJsonObject.get(key)
                        // Arrays are matched element by element; both objects come from the same
                        // JSON, so indexes line up, and elements that are not objects fail the
                        // cast and are skipped.
                        if (value is JSONArray && originalValue is JSONArray){
                            for (i in 0 until value.length()) {
                                try {
                                    val objVal = value.get(i) as JSONObject
                                    val orgObjVal = originalValue.get(i) as JSONObject
                                    removeRedundantFields(objVal, orgObjVal)
                                } catch (e: Exception) {
                                }
                            }
                            continue
                        }
                        // Non-object values make getJSONObject throw, so scalars pass through the
                        // empty catch unchanged.
                        try {
                            val xobj = jsonObject.getJSONObject(key)
                            val newXobj = newJsonObject.getJSONObject(key)
                            removeRedundantFields(xobj, newXobj)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            return newJsonObject
        }
    }
}
