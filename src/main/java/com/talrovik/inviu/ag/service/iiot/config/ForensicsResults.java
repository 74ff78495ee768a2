package com.talrovik.inviu.ag.service.iiot.config;

/**
 * Forensics result in Recorded Message
 */
public enum ForensicsResults {
    /**
     * No constants are declared, so values() is empty and valueOf always throws.
     */
    ;
}
