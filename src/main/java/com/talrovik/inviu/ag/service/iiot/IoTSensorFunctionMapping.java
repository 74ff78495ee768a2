/*
 * Binds a sensor type to its storage table and acts as the reading factory for that type. Each
 * newReading wraps the payload in IotSensorData with a new validator built from this table and the
 * given invalid-data handler.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.Map;

public class IoTSensorFunctionMapping implements SensorReadingFactory {

    private Table _table;
    private String _sensorType;

    public IoTSensorFunctionMapping(Table table,
            String sensorType) {
        _table = table;
        _sensorType = sensorType;
    }

    public String getSensorType() {
        return _sensorType;
    }

    public Table getTable() {
        return _table;
    }

    @Override
    public IotSensorData newReading(Map<String, Object> payload,
            IoTInvalidDataHandler invalid) {
        return new IotSensorData(
                payload,
                newValidator(invalid));
    }

    /**
     * newReading calls this once per reading, and a subclass can override it to supply another
     * validator.
     */
    protected IotSensorDataValidator newValidator(IoTInvalidDataHandler invalid) {
        return new IotSensorDataValidatorImpl(_table,
                invalid);
    }
}
