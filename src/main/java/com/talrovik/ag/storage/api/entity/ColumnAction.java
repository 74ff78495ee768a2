package com.talrovik.ag.storage.api.entity;

/**
 * Actions on a column's values that a column ACL may allow.
 */
public enum ColumnAction {
    READ, UPDATE
}
