/*
 * Wraps a row map as a battery device feature whose only exposed property is the serial number,
 * read from the DSN key and serialized under that name.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class IoTBatteryDeviceFeature extends DataRecord {

  public static final String DSN = "DSN";

  public static final String editHistory = "editHistory";

  public IoTBatteryDeviceFeature(Map<String, Object> row) {
    super(row);
  }

  @JsonProperty(DSN)
  public String getSerialNumber() {
    // A missing DSN entry yields the text "null", which NON_NULL still serializes.
    return Objects.toString(getRow().get(DSN));
  }


}
