/*
 * Wraps a sensor data record whose device name and device and gateway serial numbers are stored as
 * parameter maps and read back from their "value" entry. Records are filled from schema fields,
 * from device/customer pairs, or from an expanded binary payload whose schema is looked up by
 * device type. The validating constructor runs the validator on the wrapper right after
 * construction. A transient block state travels alongside the row but is not part of it, and
 * TypedIotSensorData adds a sensor function name.
 */
package com.talrovik.inviu.ag.service.iiot;

import app.columns.ColumnDefinitions;
import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import metadata.SchemaField;
import metadata.MetadataSchema;

import org.apache.commons.lang3.tuple.Pair;

import schema.MetadataSchemaFactory;

/** 
 * A sensor data record.
 * 
 * {@link IotSensorData.TypedIotSensorData} adds a sensor function.
 */
public class IotSensorData extends DataRecord implements Serializable {

    /**
     * Lombok generates the accessors, toString and equals/hashCode, including sensorFunction; both
     * explicit constructors hand the row on to IotSensorData, so the function name is the only
     * added state.
     */
    @RequiredArgsConstructor
    @ToString
    @EqualsAndHashCode
    @Getter
    @Setter
    public static class TypedIotSensorData extends IotSensorData {
        private static final long serialVersionUID = 1L;

        private String sensorFunction;

        public TypedIotSensorData(IotSensorData orig, final String sensorFunction) {
            this(orig.getRow(), sensorFunction);
        }

        /** @param rows for an IoT record */
        public TypedIotSensorData(Map<String, Object> rows, final String sensorFunction) {
            super(rows);
            this.sensorFunction = sensorFunction;
        }
    }

    public static final String comment = "comment";

    /** record creation timestamp */
    public static final String RECORD_CREATION_TIMESTAMP = "RCT";

    /** device name */
    public final static String deviceName = "deviceName";

    /** device serial number */
    public final static String deviceSerialNumber = "DSN";
    /**
     * gateway serial number
     */
    public final static String gatewaySerialNumber = "GSN";

    public static final String editHistory = "editHistory";
    /**
     * Transient, so Java serialization leaves it out; it is kept outside the row and reached only
     * through its getter and setter.
     */
    private transient BlockState _blockState;

    /**
     * wraps the passed in record
     */
    public IotSensorData(Map<String, Object> copy) {
        super(copy);
    }

    public IotSensorData(final String dsn) {
        this();
        // Stores the serial as a value-param map under "DSN", the form that getDeviceSerialNumber
        // reads back.
        this.setDeviceSerialNumber(ColumnDefinitions.valueParam(dsn));
    }

    public IotSensorData()
    {
        this(new TreeMap<>());
    }

    /**
     * Wraps the record and validates it with {@code validator}.
     */
    public IotSensorData(Map<String, Object> copy, IotSensorDataValidator validator) {
        this(copy);
        validator.validate(this);
    }

    /**
     * Stores {@code value} under the key of {@code field}.
     */
    public void accept(SchemaField field, Object value) {
        // Uses nullablePut with the schema field's key as the row key.
        this.nullablePut(field.getKey(), value);
    }

    /**
     * {@link IoTDevice} and {@link IoTDeviceCustomer} for device and gateway.
     */
    public void accept(Pair<IoTDevice, IoTDeviceCustomer> device, Pair<IoTDevice, IoTDeviceCustomer> gateway) {
        // The device is read only when its customer is present; the serial is then stored as a
        // value param and the customer id as a reference param under "deviceName". The gateway
        // pair may be null, and when a customer is present its serial is stored as a reference
        // param, not a value param.
        if (device.getRight() != null) {
            String extId = device.getRight().getId();
            this.setDeviceSerialNumber(ColumnDefinitions.valueParam(device.getLeft().getSerialNumber()));
            this.setDeviceName(ColumnDefinitions.referenceParam(extId));
        }
        if (gateway != null && gateway.getRight() != null) {
            String extId = gateway.getRight().getId();
            this.setGatewaySerialNumber(ColumnDefinitions.referenceParam(gateway.getLeft().getSerialNumber()));
        }
    }

    /**
     * Looks up the metadata schema of the device type and sets the record creation timestamp
     * from the device identifier timestamp found in {@code expanded}.
     * @param expanded
     */
    public void fromIoTBinary(Integer deviceTypeId, Map<String, Object> expanded) {
        // Only fields with the Timestamp property, in the deviceIdentifiers group, and with a
        // non-null value in expanded have any effect: each such value becomes the record creation
        // timestamp.
        Consumer<SchemaField> fieldConsumer = new Consumer<SchemaField>() {
            @Override
            public void accept(SchemaField field) {
                final String key = field.getKey();
                final Object value = expanded.get(key);
                if (value != null) {
                    switch (field.getProperty()) {
                        case Timestamp:
                            switch (field.getGroup()) {
                                case deviceIdentifiers:
                                    IotSensorData.this.setRecordCreationTimestamp(value);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;

                    }
                }

            }

        };

        MetadataSchema schema = MetadataSchemaFactory.forDeviceType(deviceTypeId);
        // The groups are visited first, fourth, then third; if several matching timestamp fields
        // are present, the last one visited in this order is the one kept.
        schema.getDefinition().groups().first().getFields().stream().forEach(fieldConsumer);
        schema.getDefinition().groups().fourth().getFields().stream().forEach(fieldConsumer);
        schema.getDefinition().groups().third().getFields().stream().forEach(fieldConsumer);

    }

    public BlockState getBlockState() {
        return _blockState;
    }

    public String getDeviceName() {
        // The cast and the "value" lookup assume the map layout that setDeviceName stores.
        return (String) super.getAsMap(deviceName).get("value");
    }

    public String getDeviceSerialNumber() {
        return (String) super.getAsMap(deviceSerialNumber).get("value");
    }

    public String getGatewaySerialNumber() {
        return (String) super.getAsMap(gatewaySerialNumber).get("value");
    }

    public long getRecordCreationTimestamp() {
        // Reads "RCT" as a long; it is written by setRecordCreationTimestamp, including from
        // fromIoTBinary.
        return this.getAsLong(RECORD_CREATION_TIMESTAMP);
    }

    public void setBlockState(BlockState blockState) {
        this._blockState = blockState;
    }

    public void setDeviceName(Map<String, Object> name) {
        this.getRow().put(deviceName, name);
    }

    public void setDeviceSerialNumber(Map<String, Object> dsn) {
        this.getRow().put(deviceSerialNumber, dsn);
    }

    public void setGatewaySerialNumber(Map<String, Object> gsn) {
        this.getRow().put(gatewaySerialNumber, gsn);
    }

    public void setRecordCreationTimestamp(final Object rct) {
        // Takes any object because fromIoTBinary passes the raw value taken from the expanded
        // payload.
        super.nonNullPut(RECORD_CREATION_TIMESTAMP, rct);
    }

}
