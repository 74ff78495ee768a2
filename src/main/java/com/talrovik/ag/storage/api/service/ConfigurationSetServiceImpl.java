/*
 * Serves a configuration set archive by id by passing the id to the injected store's
 * getAppNameStream and returning the named stream it yields.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.NamedInputStream;

import storage.service.ConfigurationSetStore;

/**
 * Implementation of the configuration set service. Wrapper around
 * <code>ConfigurationSetStore</code>.
 * 
 */
public class ConfigurationSetServiceImpl implements ConfigurationSetService {

    private final ConfigurationSetStore configurationSetDao;

    public ConfigurationSetServiceImpl(ConfigurationSetStore configurationSetDao) {
        this.configurationSetDao = configurationSetDao;
    }

    @Override
    public NamedInputStream getConfigurationSetArchiveById(String id) {
        // Whatever the store returns, including null, is passed back unchanged, since no check is
        // added here.
        return configurationSetDao.getAppNameStream(id);
    }

}
