/*
 * Validation contract, generic over the record type and an InvalidIotPayloadException subtype.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

public interface IotSensorPayloadValidator<T extends DataRecord, E extends InvalidIotPayloadException> {

       void validate(T iot);
}
