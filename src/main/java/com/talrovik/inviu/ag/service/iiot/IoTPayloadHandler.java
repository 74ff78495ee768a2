/*
 * Abstract base for payload handlers that holds the target table, the device and gateway pairs of
 * device and customer, and one IoTInvalidDataHandler for the handler's lifetime. A single
 * ObjectMapper is shared by all subclasses and is set up once with ExceptionIgnoreIntrospector.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.serialization.ExceptionIgnoreIntrospector;

public abstract class IoTPayloadHandler {

    private final static Logger logger = LoggerFactory.getLogger(IoTPayloadHandler.class);

    static final ObjectMapper mapper = new ObjectMapper();

    static {
        IoTPayloadHandler.mapper.setAnnotationIntrospector(new ExceptionIgnoreIntrospector());
    }

    protected final Pair<IoTDevice, IoTDeviceCustomer> _device;

    private final Pair<IoTDevice, IoTDeviceCustomer> _gatewayDevice;

    protected final IoTInvalidDataHandler _invalid = new IoTInvalidDataHandler();

    protected final Table _table;

    public IoTPayloadHandler(Table table, Pair<IoTDevice, IoTDeviceCustomer> device, Pair<IoTDevice, IoTDeviceCustomer> gatewayDevice) {
        this._table = table;
        this._device = device;
        this._gatewayDevice = gatewayDevice;
    }

    protected SensorTypeMapper<IotSensorData.TypedIotSensorData> mapperFor(IoTSensorFunctionMapping mapping) {
        // Each call builds a fresh mapper, but all of them share _invalid, so errors from every
        // mapper of this handler collect in one place.
        return new SensorTypeMapperImpl(this._device, this._gatewayDevice, this._invalid);
    }
}
