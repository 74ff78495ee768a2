package com.talrovik.ag.storage.api.entity;

/**
 * Actions on a table's entries that an entry ACL may allow.
 */
public enum Action {
    CREATE, READ, UPDATE, DELETE
}
