/*
 * Groups three nullable for-each values: an index, a column name and a target.
 */
package app.action

import com.obrolio.widgets.configuration.GnWidgetDataChanges

internal data class ActionDeserializationOptions(
    val forEachIndex: Int?,
    val forEachColumn: String?,
    val forEachTarget: GnWidgetDataChanges?,
)
