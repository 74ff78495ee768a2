/*
 * Parses a select-criteria map into two settings read by row debugging: whether rows are shown and
 * which column names are kept.
 */
package com.obrolio.storage

class RowDisplayOptions(selectCriteria: MutableMap<*, *>?) {
    private var showRows: Boolean = false
    private var showRowColumns: MutableList<String>? = null

    fun isShowRows(): Boolean {
        return this.showRows
    }

    fun getShowRowColumns(): MutableList<String>? {
        return this.showRowColumns
    }

    /**
     * Other keys are ignored, and a null map leaves showRows false with no column filter; for
     * example, showRowColumns "a,b" gives [a, b].
     */
    init {
        selectCriteria?.let {
            selectCriteria.entries.forEach { entry ->
                val op = entry.key as String
                if (op == "showRows") {
                    showRows = java.lang.Boolean.parseBoolean(entry.value as String?)
                } else if ((op == "showRowColumns")) {
                    showRowColumns = ArrayList((entry.value as CharSequence).split(","))
                }
            }
        }
    }
}
