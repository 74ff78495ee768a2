/*
 * Holds one device error as a row: a serial number, device and insert timestamps, and a single key
 * and value pair that setData sets together.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.HashMap;

public class IoTDeviceError extends DataRecord {

  public IoTDeviceError() {
    super(new HashMap<>());
  }

  public Long getInsertTimestamp() {
    return super.getAsLong("metaData_insertTs");
  }

  public String getSerialNumber() {
    return super.getNonNullableString("tDSN");
  }

  /**
   * A second call overwrites the earlier pair, since both parts go to fixed keys.
   */
  public void setData(String key, Object value) {
    super.nonNullPut("metaData_key", key);
    super.nonNullPut("metaData_value", value);
  }

  public void setDeviceTs(long t) {
    super.nonNullPut("metaData_deviceTs", t);
  }

  public void setInsertTs(long t) {
    super.nonNullPut("metaData_insertTs", t);
  }

  public void setSerialNumber(String a_SN) {
    super.nonNullPut("tDSN", a_SN);
  }
}
