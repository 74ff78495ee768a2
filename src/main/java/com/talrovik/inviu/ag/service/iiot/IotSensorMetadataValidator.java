/*
 * Validates metadata records against a storage table. validate walks the row with an iterator and
 * removes each entry that validateType rejects. An entry is rejected when its key names no column
 * of table(), or when ColumnValueValidator throws a SettingsException for its value; in both cases
 * handle receives an exception carrying the key and the reason. Implementations supply only
 * table() and handle.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import storage.validation.ColumnValueValidator;

import exceptions.SettingsException;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IotSensorMetadataValidator extends IotSensorPayloadValidator<IotMetadata, InvalidIotSensorMetadataException> {

    final static Logger logger = LoggerFactory.getLogger(IotSensorMetadataValidator.class);

    default boolean validateType(String name, Object value) {
        Table t = table();
        Column column = t.getColumnByName(name);
        if (column == null) {
            // A missing column is reported to handle but not logged, unlike a value that fails the
            // column check below.
            handle(new InvalidIotSensorMetadataException(name, "Metadata Column does not exist; value provided was '" + value + "'"));
            return false;
        } else {
            boolean validated;
            try {
                ColumnValueValidator.validateColumn(value, column, t);
                validated = true;
            } catch (SettingsException ex) {
                handle(new InvalidIotSensorMetadataException(name, ex.getMessage()));
                logger.warn("Dropping metadata property {} with value {} bc of error {}", name, value, ex.getMessage());
                validated = false;
            }
            return validated;
        }

    }

    /**
     * Receives each metadata property that was rejected.
     */
    void handle(InvalidIotSensorMetadataException invalid);

    @Override
    default void validate(IotMetadata iot) {
        // Removing through the iterator itself lets rejected entries be dropped while the walk
        // over the row continues.
        Iterator<Map.Entry<String, Object>> it = iot.getRow().entrySet().iterator();
        it.forEachRemaining(new Consumer<Map.Entry<String, Object>>() {
            @Override
            public void accept(Map.Entry<String, Object> entry) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (validateType(key, value) == false) {
                    it.remove();
                }
            }
        });
    }

    /**
     * Table whose columns the metadata properties must match
     */
    Table table();

}
