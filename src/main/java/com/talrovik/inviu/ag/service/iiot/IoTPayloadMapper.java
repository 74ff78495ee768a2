/*
 * Turns one sensor payload into typed sensor rows plus a single metadata record. map resolves a
 * function mapping for each payload type key, hands that type's payload maps to the row mapper
 * chosen by mapperFor, and gathers every row into one list. metadataFrom then builds the metadata
 * from the raw metadata payload and attaches two JSON strings: the rows and the errors held in the
 * shared _invalid handler. The errors are read only after all rows and the metadata exist, so
 * anything recorded in _invalid during those steps is included.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IoTPayloadMapper extends IoTPayloadHandler {

    private static final Logger logger = LoggerFactory.getLogger(IoTPayloadMapper.class);

    public IoTPayloadMapper(Table table,
            Pair<IoTDevice, IoTDeviceCustomer> device,
            Pair<IoTDevice, IoTDeviceCustomer> devGw) {
        super(table, device, devGw);
    }

    /**
     * Payload types with no mapping add no rows, and the rest of the payload is still mapped. The
     * rows are gathered in the local list that the anonymous consumer appends to. The metadata is
     * built from the plain row maps taken from the typed rows.
     */
    public Pair<List<IotSensorData.TypedIotSensorData>, IotMetadata> map(SensorPayloadAPI mapper,
            Function<String, IoTSensorFunctionMapping> mappingFinder) {
        List<IotSensorData.TypedIotSensorData> rows = new LinkedList<>();
        mapper
                .getTypedPayloads()
                .entrySet()
                .stream()
                .forEach(new Consumer<Map.Entry<String, List<Map<String, Object>>>>() {

                    @Override
                    public void accept(Map.Entry<String, List<Map<String, Object>>> t) {
                        IoTSensorFunctionMapping mapping = mappingFinder.apply(t.getKey());
                        // A null mapping means the type is unknown. It is logged and this entry is
                        // skipped rather than failing the whole payload.
                        if (mapping == null) {
                            logger.error("No mapping found for {}",
                                    t.getKey());
                            return;
                        }
                        List<Map<String, Object>> payloads = t.getValue();
                        rows.addAll(mapperFor(mapping).map(payloads,
                                mapping));
                    }
                });
        return Pair
                .of(rows,
                        metadataFrom(
                                mapper.getMetadata(),
                                rows
                                        .stream()
                                        .map(tisd -> tisd.getRow())
                                        .collect(Collectors.toList())));
    }

    static Logger getLogger() {
        return logger;
    }

    /**
     * A null metaPayload yields an empty IotMetadata, but that metadata still receives the
     * serialized rows and errors. The two serializations are caught separately, so if the rows
     * cannot be written the errors are still attached, and the reverse.
     */
    protected IotMetadata metadataFrom(Map<String, Object> metaPayload,
            List<Map<String, Object>> rows) {
        IotMetadata m =
                metaPayload == null ? new IotMetadata()
                        : new MetdataMapper(
                                _invalid,
                                _table,
                                rows)
                                .map(metaPayload);
        try {
            // This step serializes the plain row maps passed in, not the typed wrappers.
            m.setPayload(
                    new ObjectMapper()
                            .writeValueAsString(rows));
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage());
        }
        try {
            Map<String, Object> invalidData = _invalid.getErrors();
            m.setErrors(IoTPayloadHandler.mapper.writeValueAsString(invalidData));
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage());
        }
        return m;
    }
}
