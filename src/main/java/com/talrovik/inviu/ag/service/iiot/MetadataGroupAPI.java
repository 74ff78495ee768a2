package com.talrovik.inviu.ag.service.iiot;

/**
 * A group of metadata properties; its name prefixes the column key of each property.
 */
public interface MetadataGroupAPI {
}
