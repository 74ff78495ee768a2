package com.talrovik.inviu.ag.service.iiot.config;

/**
 * Publication status of a solution configuration.
 */
public enum PropertySolutionPublication {
    NotPublished,
    Published
}
