package app.provider;

import com.talrovik.ag.storage.api.service.ConfigurationSetService;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;

/**
 * The configuration-set service the storage handler hands out: archives, and the configuration
 * and document id of an app's configuration set.
 */
public interface ConfigurationSetTypeProvider extends ConfigurationSetService {

    /** The configuration (configuration.xml) of the app's configuration set, or null. */
    ConfigurationType summarizeConfiguration(String appId);

    /** The document id of the app's configuration set, or null. */
    String getConfigurationSetId(String appName);
}
