package com.talrovik.inviu.ag.service.iiot;

/**
 * Checks a sensor reading against its table, reporting what it drops.
 */
public interface IotSensorDataValidator extends IotSensorPayloadValidator<IotSensorData, InvalidIotSensorDataException> {
}
