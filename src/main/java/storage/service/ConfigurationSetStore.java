/*
 * Looks up configuration sets by id or by name, and reads a set's app-name attachment either fully
 * into bytes or as an open stream.
 */
package storage.service;

import com.talrovik.ag.storage.api.entity.ConfigurationSet;
import com.talrovik.ag.storage.api.entity.NamedInputStream;

import java.io.IOException;

public interface ConfigurationSetStore {

  ConfigurationSet getConfigurationSet(String id);

  ConfigurationSet getConfigurationSetByName(String configurationSetName);

  byte[] getAppNameBytes(ConfigurationSet configurationSet) throws IOException;

  NamedInputStream getAppNameStream(String configurationSetName);

}
