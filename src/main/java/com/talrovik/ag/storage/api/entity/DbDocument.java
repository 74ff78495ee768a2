package com.talrovik.ag.storage.api.entity;

/**
 * Base of the beans embedded in a stored document (columns, ACLs, settings, styles).
 */
public abstract class DbDocument {
}
