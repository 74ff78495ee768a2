package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

/**
 * Row-backed digital feature record; null getters are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IoTDigitalDeviceFeature extends DataRecord {

    public static final String DSN = "DSN";
    public static final String editHistory = "editHistory";

    public IoTDigitalDeviceFeature(Map<String, Object> attributes) {
        super(attributes);
    }

    @JsonProperty(DSN)
    public String getSerialNumber() {
        // Objects.toString yields null for a missing DSN, so the DSN property is
        // left out of the JSON.
        return Objects.toString(super.getRow().get(DSN), null);
    }

}
