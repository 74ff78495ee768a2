package app.access;

import storage.service.ConfigurationSetStore;

/**
 * The configuration-set store that also finds a configuration set's document id by app.
 */
public interface ConfigurationSetAccess extends ConfigurationSetStore {

    String getConfigurationSetId(String appName);
}
