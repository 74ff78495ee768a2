package com.talrovik.inviu.ag.service.iiot;

/**
 * First-version metadata names, written "group_property" (e.g. "pow_EBEOL").
 */
public class IoTMetadataProperties {

    public enum MetadataGroup {
        pow
    }

    public enum MetadataProperty {
        EBEOL
    }
}
