/*
 * Turns one sensor function's data rows into typed readings, one per row and in the rows' order.
 * The device, gateway and invalid-data handler given at construction are reused for every row of
 * every call to map.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Each row becomes a reading validated against the mapping's table, stamped with the device and
 * gateway, and typed with the mapping's sensor function.
 */
public class SensorTypeMapperImpl implements SensorTypeMapper<IotSensorData.TypedIotSensorData> {

    private final Pair<IoTDevice, IoTDeviceCustomer> _device;
    private final Pair<IoTDevice, IoTDeviceCustomer> _gateway;
    private final IoTInvalidDataHandler _invalid;

    public SensorTypeMapperImpl(Pair<IoTDevice, IoTDeviceCustomer> device, Pair<IoTDevice, IoTDeviceCustomer> gateway,
            IoTInvalidDataHandler invalid) {
        this._device = device;
        this._gateway = gateway;
        this._invalid = invalid;
    }

    @Override
    public Collection<IotSensorData.TypedIotSensorData> map(List<Map<String, Object>> payloads, IoTSensorFunctionMapping mapping) {
        // Each row gives exactly one entry, so the result has as many entries as payloads has
        // rows, and an empty list gives an empty result.
        return payloads.stream().map(row -> {
            IotSensorData reading = mapping.newReading(row, _invalid);
            // Every reading receives the same device and gateway pairs, whichever row it came
            // from.
            reading.accept(_device, _gateway);
            return new IotSensorData.TypedIotSensorData(reading, mapping.getSensorType());
        }).collect(Collectors.toList());
    }
}
