/*
 * Checks a sensor data row against a storage table. Each entry whose key names no column of the
 * table is removed from the row, reported to the invalid data handler with the record creation
 * timestamp, key and value, and logged as a warning. Entries that match a column stay untouched.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IotSensorDataValidatorImpl implements IotSensorDataValidator {
    
    final static Logger logger = LoggerFactory.getLogger(IotSensorDataValidatorImpl.class);

    private Table _table;
    private IoTInvalidDataHandler _invalid;
    
    public IotSensorDataValidatorImpl(final Table table, final IoTInvalidDataHandler invalid)
    {
        this._table = table;
        this._invalid = invalid;
    }

    @Override
    public void validate(final IotSensorData raw) {
        // Partition Stream into columns where names correspond to existing column and columns where a column is not found in peristence table
        Map<Boolean, List<Map.Entry<String, Object>>> partition = raw.getRow().entrySet().stream()
                .collect(Collectors.partitioningBy((col) -> {
                    return _table.getColumnByName(col.getKey()) != null;
                }));
        //Begin drop and notify process
        partition.get(false).stream().forEach(new Consumer<Map.Entry<String, Object>>() {
            public void accept(Map.Entry<String, Object> col) {
                Object discarded = raw.getRow().remove(col.getKey());
                _invalid.handle(new InvalidIotSensorDataException(
                        raw.getRecordCreationTimestamp(), col.getKey(), String.valueOf(col.getValue())));
                logger.warn("Property {} does not map to a column in table {} {} and the value of {} was dropped: {}", col.getKey(), _table.getName(), _table.getId(), col.getValue(), discarded);
            }
        });
    }
}
