/*
 * Supplies the table and rejection handler that the default methods of IotSensorMetadataValidator
 * need, passing each rejected property on to the given IoTInvalidDataHandler.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.api.entity.Table;

public class IotSensorMetadataValidatorImpl implements IotSensorMetadataValidator {

    private IoTInvalidDataHandler _invalid;
    private Table _table;

    public IotSensorMetadataValidatorImpl(final IoTInvalidDataHandler handler, final Table table) {

        this._invalid = handler;
        this._table = table;

    }

    @Override
    public void handle(InvalidIotSensorMetadataException invalid) {
        this._invalid.handle(invalid);
    }

    @Override
    public Table table() {
        return this._table;
    }

}
