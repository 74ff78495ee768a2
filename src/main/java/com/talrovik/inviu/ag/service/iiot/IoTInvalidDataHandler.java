/*
 * Collects sensor validation failures instead of letting them propagate. Payload and metadata
 * exceptions go into two separate lists that grow with each handle call, and callers read them
 * back either as those lists or as one map from getErrors.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IoTInvalidDataHandler {

    public Map<String, Object> getErrors() {
        // The map holds the live lists, not copies, so later handle calls also show up in a map
        // returned earlier.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("payload", payloadErrors);
        result.put("metadata", metadataErrors);

        return result;
    }

    List<InvalidIotSensorDataException> payloadErrors = new LinkedList<>();
    List<InvalidIotSensorMetadataException> metadataErrors = new LinkedList<>();

    public List<InvalidIotSensorMetadataException> getMetadataErrors() {
        return this.metadataErrors;
    }

    public List<InvalidIotSensorDataException> getPayloadErrors() {
        return this.payloadErrors;
    }

    public void handle(InvalidIotSensorDataException ex) {
        this.payloadErrors.add(ex);
    }

    public void handle(InvalidIotSensorMetadataException ex) {
        this.metadataErrors.add(ex);
    }
}
