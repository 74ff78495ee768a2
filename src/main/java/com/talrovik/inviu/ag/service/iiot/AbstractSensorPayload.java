/*
 * Gives each payload subclass a free-form metadata map, written by Jackson under "metadata" and
 * left out of the JSON when null.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Data;

/**
 * Base class for sensor payloads
 *
 */

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class AbstractSensorPayload implements SensorPayloadAPI {
    @JsonProperty("metadata")
    Map<String , Object> metadata;
}
