/*
 * Holds one storage operation of kind write, delete or update, together with the app id, table,
 * entry and actor it concerns. The secondary constructors fix the kind and choose which fields are
 * set.
 */
package com.obrolio.storage

import com.talrovik.ag.storage.api.entity.AgUser
import com.talrovik.ag.storage.api.entity.Table

/**
 * Describes a single storage write, delete or update.
 */
data class StorageTransaction(
        val transactionType: TransactionType,
        val table: Table? = null,
        val entryId: String? = null,
        val tableId: String? = null,
        val appId: String,
        val tableName: String? = null,
        val entry: Map<*, *>? = null,
        val actor: AgUser? = null
) {
    /**
     * A write leaves entryId and tableId null.
     */
    constructor(appId: String, tableName: String, table: Table, entry: Map<*, *>, actor: AgUser)
        : this(TransactionType.WRITE, table, null, null, appId, tableName, entry, actor)

    /**
     * A delete carries only the app id and entry id; every other optional field is null.
     */
    constructor(appId: String, entryId: String) : this(TransactionType.DELETE, null, entryId, null, appId)

    /**
     * An update is a write that also names the target entryId.
     */
    constructor(appId: String, tableName: String, entryId: String, table: Table, entry: Map<*, *>, actor: AgUser)
        : this(TransactionType.UPDATE, table, entryId, null, appId, tableName, entry, actor)

    /**
     * Lists the same fields as the generated form but uses the label Transaction instead of the
     * class name.
     */
    override fun toString(): String {
        return "Transaction(transactionType=$transactionType, table=$table, entryId=$entryId, tableId=$tableId, appId=" +
                "$appId, tableName=$tableName, entry=$entry, actor=$actor)"
    }

    /**
     * Kind of a [StorageTransaction].
     */
    enum class TransactionType {
        WRITE,
        DELETE,
        UPDATE
    }
}
