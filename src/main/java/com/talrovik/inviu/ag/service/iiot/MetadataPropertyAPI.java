package com.talrovik.inviu.ag.service.iiot;

/**
 * A metadata property: its name and column data type.
 */
public interface MetadataPropertyAPI extends ValueTypeEnum {
}
