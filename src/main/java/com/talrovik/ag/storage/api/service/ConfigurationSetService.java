package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.NamedInputStream;

/**
 * Service interface for configuration sets.
 */
public interface ConfigurationSetService {

    /**
     * The archive of the configuration set with the given id, or null.
     */
    NamedInputStream getConfigurationSetArchiveById(String id);
}
