/*
 * Reads a configuration set's app-name attachment through the AttachmentStore, either fully into a
 * byte array or as an open stream, and leaves finding the set itself to subclasses.
 */
package storage.service;

import com.talrovik.ag.storage.api.entity.ConfigurationSet;
import com.talrovik.ag.storage.api.entity.NamedInputStream;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

public abstract class BaseConfigurationStore implements ConfigurationSetStore {

  private final AttachmentStore attachmentStore;

  public BaseConfigurationStore(AttachmentStore attachmentStore) {
    this.attachmentStore = attachmentStore;
  }


  @Override
  public byte[] getAppNameBytes(ConfigurationSet configurationSet) throws IOException {
    // Presence is checked with getAppNameAttachment, while the stream is looked up by
    // getAppNameAttachmentName; null is returned when either step finds nothing.
    if (configurationSet.getAppNameAttachment() != null) {
      NamedInputStream attachmentStream =
          attachmentStore.getAttachmentStream(configurationSet,
              configurationSet.getAppNameAttachmentName());
      if (attachmentStream == null) {
        return null;
      }
      // The whole merged chunk stream is buffered in memory and then closed in finally.
      try {
        return org.apache.commons.io.IOUtils.toByteArray(attachmentStream);
      } finally {
        IOUtils.closeQuietly(attachmentStream);
      }
    }
    return null;
  }

  @Override
  public NamedInputStream getAppNameStream(String configurationSetName) {
    ConfigurationSet configurationSet = getConfigurationSet(configurationSetName);
    // Null is returned for an unknown set name or a set without the attachment; a returned stream
    // is left open for the caller.
    if (configurationSet != null && configurationSet.getAppNameAttachment() != null) {
      return attachmentStore.getAttachmentStream(configurationSet,
          configurationSet.getAppNameAttachmentName());
    }
    return null;
  }
}
