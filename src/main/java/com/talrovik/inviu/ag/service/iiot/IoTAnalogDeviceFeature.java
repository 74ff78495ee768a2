/*
 * Wraps a row map as an analog device feature and exposes its ID, name, offset and serial number
 * to Jackson under the row's own key names, leaving null properties out.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class IoTAnalogDeviceFeature extends DataRecord {

  /**
   * Each constant is both the row key a getter reads and the JSON property name it is written
   * under.
   */
  public static final String featureName = "featureName";

  public static final String DSN = "DSN";

  public static final String featureID = "featureID";

  public static final String offset = "offset";

  public static final String editHistory = "editHistory";

  public IoTAnalogDeviceFeature(Map<String, Object> row) {
    super(row);
  }

  @JsonProperty(featureID)
  public String getFeatureID() {
    // Objects.toString turns a missing key into the text "null", not a null reference, so NON_NULL
    // keeps this property.
    return Objects.toString(getRow().get(featureID));
  }

  @JsonProperty(featureName)
  public String getFeatureName() {
    return Objects.toString(getRow().get(featureName));
  }

  @JsonProperty(offset)
  public Double getOffset() {
    return super.getAsDouble(offset);
  }

  @JsonProperty(DSN)
  public String getSerialNumber() {
    return Objects.toString(getRow().get(DSN));
  }


}
