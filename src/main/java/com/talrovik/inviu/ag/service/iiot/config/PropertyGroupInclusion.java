package com.talrovik.inviu.ag.service.iiot.config;

/**
 * Requirement level of a property group in a solution or rule.
 */
public enum PropertyGroupInclusion {
    mandatory,
    optional,
    excluded
}
