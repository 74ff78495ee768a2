/*
 * Wraps a sensor metadata record keyed by column names, holding the device and gateway serial
 * numbers, binary record id, timestamp, payload and errors. The validating constructor wraps the
 * record first and then hands the wrapper to the validator. The no-argument constructor starts
 * from an empty TreeMap, so its keys stay sorted.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.math.BigInteger;
import java.util.Map;
import java.util.TreeMap;

public class IotMetadata extends DataRecord {

    public IotMetadata(Map<String, Object> record) {
        super(record);
    }

    public IotMetadata() {
        this(new TreeMap<>());
    }

    /**
     * Wraps the record and validates it with {@code validator}.
     */
    public IotMetadata(Map<String, Object> record, IotSensorMetadataValidator validator) {
        this(record);
        // The validator receives this wrapper, so any entries it removes disappear from the row
        // that this object reads.
        validator.validate(this);
    }

    public Number getBinaryRecordId() {
        return super.getAsNumber("technicalData_binaryRecordId");
    }

    public String getGatewaySerialNumber() {
        return this.getNullableString("tGSN");
    }

    public String getSerialNumber() {
        return this.getAsString("tDSN");
    }

    public void setBinaryRecordId(final BigInteger binaryRecordId) {
        // Goes through nonNullPut, whereas the serial number, gateway, payload and error setters
        // write straight into the row map.
        super.nonNullPut("technicalData_binaryRecordId", binaryRecordId);
    }

    public void setDataRTC(final long timestamp) {
        // Uses the "RCT" key, the same key IotSensorData uses for its record creation timestamp.
        super.nonNullPut("RCT", timestamp);
    }

    public void setErrors(final Object errors) {
        this.getRow().put("technicalData_invalidData", errors);
    }

    public void setGatewaySerialNumber(final java.lang.String gatewaySerialNumber) {
        this.getRow().put("tGSN", gatewaySerialNumber);
    }

    public void setPayload(final Object payload) {
        this.getRow().put("technicalData_payload", payload);
    }

    public void setSerialNumber(final java.lang.String serialNumber) {
        this.getRow().put("tDSN", serialNumber);
    }

    //intentionally empty
    public void applyMyOwnCreatedTimestamp() {

    }

}
