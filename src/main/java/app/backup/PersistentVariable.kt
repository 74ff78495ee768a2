/*
 * Holds one persistentVariables row, with type kept as stored text and both values already parsed.
 */
package app.backup

import com.obrolio.storage.GnValue

data class PersistentVariable(val id: String, val appId: String, val type: String,
                         val defaultValue: GnValue?, val value: GnValue?)
