/*
 * Wraps a configuration-file row whose CRC is stored under configurationFiles_hash, and the nested
 * edit subclass is built from a file's row and adds a setter for that CRC.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

public class IoTConfigurationFile extends DataRecord {

  public IoTConfigurationFile(Map<String, Object> row) {
    super(row);
  }

  public Long getCrc() {
    return getAsLong("configurationFiles_hash");
  }

  public static class IoTConfigurationFileEdit extends IoTConfigurationFile {

    public IoTConfigurationFileEdit(IoTConfigurationFile file) {
      super(file.getRow());
    }

    public void setCrc(Long crc) {
      super.nonNullPut("configurationFiles_hash", crc);
    }

  }
}
