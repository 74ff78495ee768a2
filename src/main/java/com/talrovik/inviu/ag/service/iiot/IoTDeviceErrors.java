/*
 * Carries a device's decoded error payload together with its serial number, its device timestamp
 * and the time this object was built, all held in plain fields rather than a row. An optional
 * event trigger is stored inside the payload map under the key "14", and getEventTrigger reads it
 * back from there.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.Map;

public class IoTDeviceErrors {

  public static final Integer BSON_METADATA_EVENT_KEY = new Integer(14);
  public static final String METADATA_EVENT_KEY = BSON_METADATA_EVENT_KEY.toString();
  public static final String TECHDATA_EVENT_KEY =
      IoTMetadataPropertiesV2.MetadataGroup.error.name() + IoTMetadataPropertiesV2.MetadataProperty.EventTrigger.name();


  private Map<String, Object> errors;
  private Long deviceTs;
  private String sn;
  private long ts;

  public IoTDeviceErrors(String serialNumber, Long deviceTs,
      Map<String, Object> a_decodedPayload,
      Number eventTrigger) {

    setSerialNumber(serialNumber);
    setDeviceTimestamp(deviceTs);
    setInsertTs(System.currentTimeMillis());
    // The trigger goes into the caller's own map, which is then kept without a copy, so the caller
    // sees the added entry; a null payload with a non-null trigger throws.
    if (eventTrigger != null) a_decodedPayload.put(METADATA_EVENT_KEY,eventTrigger);
    setBsonMap(a_decodedPayload);
  }

  private void setBsonMap(Map<String, Object> a_bsonInputObj) {
    this.errors = a_bsonInputObj;
  }

  private void setDeviceTimestamp(Long deviceTs) {
    this.deviceTs = deviceTs;
  }

  private void setInsertTs(long t) {
    this.ts = t;
  }

  public Map<String, Object> getBsonErrors() {
    return this.errors;
  }

  public Long getDeviceTs() {
    return this.deviceTs;
  }

  public Object getEventTrigger() {
    return this.errors.get(METADATA_EVENT_KEY);
  }

  public Integer getEventTriggerKey() {
    return BSON_METADATA_EVENT_KEY;
  }

  public String getSerialNumber() {
    return this.sn;
  }

  public Long getTimestamp() {
    return this.ts;
  }

  public void setSerialNumber(String a_sn) {
    this.sn = a_sn;
  }

}
