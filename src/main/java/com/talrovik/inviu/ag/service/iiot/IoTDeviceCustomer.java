/*
 * Wraps a customer-facing device row. It exposes the row's NFC, name and serial number as JSON
 * properties under the same keys the row uses, and reads five alert flags as booleans. accept
 * links the row to a device by copying that device's serial number into the serial key.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class IoTDeviceCustomer extends DataRecord {

  public final static String device_NFC = "NFC";
  public final static String deviceName = "deviceName";
  public final static String device_obrolioSerialNumber = "tDSN";

  public final static String device_alertOnAppliedCommands = "device_alertOnAppliedCommands";
  public final static String device_alertOnBlockEvents = "device_alertOnBlockEvents";
  public final static String device_alertOnLateStillAlive = "device_alertOnLateStillAlive";
  public final static String device_alertOnNewPayload = "device_alertOnNewPayload";
  public final static String device_alertOnPayloadOutOfRange = "device_alertOnPayloadOutOfRange";

  public IoTDeviceCustomer(Map<String, Object> a_map) {
    super(a_map);
  }

  @JsonIgnore
  public void accept(IoTDevice a_device) {
    // Writes straight into the row, replacing any serial already present.
    getRow().put(device_obrolioSerialNumber, a_device.getSerialNumber());
  }

  @JsonProperty(device_NFC)
  public String getNFC(){
    // Objects.toString turns a missing entry into the text "null", so these getters never return
    // null and NON_NULL never drops them from the JSON.
    return Objects.toString(getRow().get(device_NFC));
  }

  @JsonProperty(deviceName)
  public String getName() {
    return Objects.toString(getRow().get(deviceName));
  }

  @JsonProperty(device_obrolioSerialNumber)
  public String getSerialNumber() {
    return Objects.toString(getRow().get(device_obrolioSerialNumber));
  }

  /**
   * Each alert flag reads its own row key through getAsBoolean; isAlertOnPayload and
   * isAlertOnOutOfRangePayload use keys worded differently from their method names.
   */
  public boolean isAlertOnAppliedCommands() {
    return super.getAsBoolean(device_alertOnAppliedCommands);
  }

  public boolean isAlertOnBlockEvents() {
    return super.getAsBoolean(device_alertOnBlockEvents);
  }

  public boolean isAlertOnLateStillAlive() {
    return super.getAsBoolean(device_alertOnLateStillAlive);
  }



  public boolean isAlertOnOutOfRangePayload() {
    return super.getAsBoolean(device_alertOnPayloadOutOfRange);
  }

  public boolean isAlertOnPayload() {
    return super.getAsBoolean(device_alertOnNewPayload);
  }

}
