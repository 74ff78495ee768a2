package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the technicalData record of a payload: its metadata validated against the table's
 * columns (rejected keys are dropped and reported), timed by the first data row's RCT.
 */
public class MetdataMapper {

    private final IoTInvalidDataHandler _invalid;
    private final Table _table;
    private final List<Map<String, Object>> _rows;

    public MetdataMapper(IoTInvalidDataHandler invalid, Table table, List<Map<String, Object>> rows) {
        this._invalid = invalid;
        this._table = table;
        this._rows = rows;
    }

    public IotMetadata map(Map<String, Object> metadata) {
        IotMetadata m = new IotMetadata(new TreeMap<>(metadata), new IotSensorMetadataValidatorImpl(_invalid, _table));
        _rows.stream().filter(row -> row.get(IotSensorData.RECORD_CREATION_TIMESTAMP) != null).findFirst()
                .ifPresent(row -> m.setDataRTC(new DataRecord(row).getAsLong(IotSensorData.RECORD_CREATION_TIMESTAMP)));
        return m;
    }
}
