/*
 * Holds one device's status in a key/value row inherited from DataRecord. Typed getters turn any
 * read failure into null, so NON_NULL leaves the field out of the JSON. Two static registries map
 * incoming metadata field names and payload table/column pairs to status column keys. Callers
 * first use the isDeviceStatus lookups to find the matching mappings, then call
 * deviceStatusColumnFor on each one to get the key to write. record copies battery level and
 * timestamp from a still-alive sensor message. TableColumn and GroupProperty are value keys whose
 * equality is defined through compareTo.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.talrovik.inviu.ag.service.iiot.model.StillAliveSensor;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.collections4.ComparatorUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class IoTDeviceStatus extends DataRecord implements StillAliveAware {

    public static final String DSN = "DSN";
    public static final String batteryVoltage = "batteryVoltage";
    public static final String deviceName = "deviceName";
    public static final String estimatedBatteryReplacementDate = "estimatedBatteryReplacementDate";
    public static final String lastStillAlive = "lastStillAlive";
    public static final String temperature = "temperature";

    /**
     * The two isDeviceStatus lookups scan these registries. The static block below fills them once
     * at class load, and because they are public and mutable, more mappings can be appended later.
     */
    public static List<MetadataDeviceStatusMapping> deviceStatusMetadataFields = new ArrayList<>();
    public static List<PayloadDeviceStatusMapping>  payloadStatusMetadataFields = new ArrayList<>();

    /**
     * This acts as a "registry" for device status mappings from metadata names.
     * The formula is:
     * IoTMetadataProperties.MetadataGroup.value + "_" + IoTMetadataProperties.MetadataProperty.value
     */
    static {
        // Example: a field named pow_EBEOL splits into group pow and property EBEOL, which equals
        // this GroupProperty, so its value feeds estimatedBatteryReplacementDate.
        deviceStatusMetadataFields.add(new MetadataDeviceStatusMapping(estimatedBatteryReplacementDate, new GroupProperty(IoTMetadataProperties.MetadataGroup.pow, IoTMetadataProperties.MetadataProperty.EBEOL)));
        // A payload value is chosen only when its table equals table.name() of the given
        // SensorFunction and its column equals the given name exactly, for instance tm_value for
        // temperature.
        payloadStatusMetadataFields.add(new PayloadDeviceStatusMapping(temperature, SensorFunction.temperatureMeasurements, "tm_value"));
        payloadStatusMetadataFields.add(new PayloadDeviceStatusMapping(batteryVoltage, SensorFunction.trackingEvents, "te_bV"));
    }

    public IoTDeviceStatus() {
        // Starts from an empty mutable row that the setters and record then fill.
        this(new HashMap<>());
    }

    public IoTDeviceStatus(final Map<String, Object> row) {
        super(row);
    }

    /**
     * Returns every registered metadata mapping that recognises fieldName. An empty list means the
     * field feeds no status column.
     */
    public static List<MetadataDeviceStatusMapping> isDeviceStatusMetadataProperty(String fieldName){
        return deviceStatusMetadataFields.stream().filter(m->m.deviceStatusColumnFor(fieldName)!=null).collect(Collectors.toList());
    }

    /**
     * Works like the metadata lookup, but the key is a TableColumn built from both arguments, so
     * table and column must both match.
     */
    public static List<PayloadDeviceStatusMapping> isDeviceStatusPayloadProperty(String table, String column){
        return payloadStatusMetadataFields.stream().filter(m->m.deviceStatusColumnFor(new TableColumn(table,column)) !=null).collect(Collectors.toList());
    }

    /**
     * The battery level is stored under the batteryVoltage key, which is what getBatteryVoltage
     * reads back.
     */
    private void setBatteryLevel(Object batteryLevel) {
        super.nonNullPut(batteryVoltage, batteryLevel);
    }

    private void setLastStillAlive(long timestamp) {
        super.nonNullPut(lastStillAlive, timestamp);
    }

    @JsonProperty(batteryVoltage)
    public Double getBatteryVoltage() {
        // Any failure while converting the stored value yields null, and NON_NULL then drops the
        // property from the JSON.
        try{
        return super.getAsDouble(batteryVoltage);}
        catch (Exception e){return null;}
    }

    public String getDeviceSerialNumber() {
        // The DSN entry holds a map, as stored by setDeviceSerialNumber, and its value entry is
        // the serial. There is no catch here, so a failed read reaches the caller.
        return (String) super.getAsMap(DSN).get("value");
    }

    @JsonProperty(estimatedBatteryReplacementDate)
    public Long getEstimatedBatteryReplacementDate() {
        try{
        return super.getAsLong(estimatedBatteryReplacementDate);}
        catch (Exception e){return null;}
    }

    @JsonProperty(temperature)
    public Double getTemperature() {
        try{
        return super.getAsDouble(temperature);}
        catch (Exception e){return null;}
    }

    @Override
    public void record(StillAliveSensor sensor) {
        setBatteryLevel(sensor.getBatteryLevel());
        setLastStillAlive(sensor.getRecordCreationTimestamp());
    }

    public void setDeviceName(final Map<String, Object> deviceName) {
        // Writes straight into the row map rather than through nonNullPut, storing the name map as
        // given.
        super.getRow().put(IoTDeviceStatus.deviceName, deviceName);
    }

    public void setDeviceSerialNumber(final Map<String, Object> dsn) {
        super.getRow().put(DSN, dsn);
    }

    public interface DeviceStatusMapping<T> {
         /**
          * Returns the status column key this mapping feeds for the given source, or null when it
          * does not handle that source.
          */
         String deviceStatusColumnFor(T t);
    }

    @AllArgsConstructor
    @Data
    public static class MetadataDeviceStatusMapping implements DeviceStatusMapping<String> {
        String deviceStatusColumn;
        GroupProperty groupProperty;

        @Override
        public String deviceStatusColumnFor(String fieldName) {

            // Only the first two underscore-separated tokens are read, so any tokens after the
            // property are ignored.
            StringTokenizer st = new StringTokenizer(fieldName, "_");
            String result = null;
            // Fewer than two tokens, or a token that names no enum constant, throws inside the
            // try; the empty catch then leaves result null.
            try {
                String metadataGroup_str = st.nextToken();
                String metadataProperty_str = st.nextToken();
                IoTMetadataProperties.MetadataGroup group = IoTMetadataProperties.MetadataGroup.valueOf(metadataGroup_str);
                IoTMetadataProperties.MetadataProperty property = IoTMetadataProperties.MetadataProperty.valueOf(metadataProperty_str);
                GroupProperty groupProperty = new GroupProperty(group, property);
                // The local groupProperty shadows the field, hence this.groupProperty for the
                // registered pair.
                if (this.groupProperty.equals(groupProperty))
                    result = deviceStatusColumn;
            } catch (Exception e) {

            }
            return result;
        }
    }

    @AllArgsConstructor
    @Data
    public static class PayloadDeviceStatusMapping implements DeviceStatusMapping<TableColumn> {
        String deviceStatusColumn;
        SensorFunction table;
        String columnName;

        @Override
        public String deviceStatusColumnFor(TableColumn t) {
            // Builds the registered pair and compares it with t through TableColumn.equals.
            return new TableColumn(table.name(), columnName).equals(t) ? deviceStatusColumn : null;
        }
    }

    @AllArgsConstructor
    @Data
    public static class TableColumn implements Comparable<TableColumn> {
        /**
         * nullsFirst applies to the TableColumn references themselves, so a null instance sorts
         * before any other; non-null ones are ordered by table, then column.
         */
        private static final Comparator<TableColumn> tableCompare = Comparator.nullsFirst(Comparator.comparing(TableColumn::getTable));
        private static final Comparator<TableColumn> columnCompare = Comparator.nullsFirst(Comparator.comparing(TableColumn::getColumn));
        final static Comparator<TableColumn> tableColumnComparator = ComparatorUtils.chainedComparator(tableCompare, columnCompare);

        String table;
        String column;

        @Override
        public int hashCode() {
            // Consistent with equals: compareTo returns 0 only when table and column are equal
            // strings, and equal strings give equal hashes.
            return table.hashCode() * 31 + column.hashCode() * 31;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality means compareTo returns 0. These explicit overrides take the place of the
            // ones Lombok's @Data would generate.
            if (!(obj instanceof TableColumn))
                return false;
            return compareTo((TableColumn) obj) == 0;
        }

        @Override
        public int compareTo(TableColumn o) {
            return tableColumnComparator.compare(this, o);
        }
    }

    @AllArgsConstructor
    @Data
    public static class GroupProperty implements Comparable<GroupProperty> {
        /**
         * Uses the same null-first chained ordering as TableColumn, here by group and then
         * property, with the enum constants compared in declaration order.
         */
        private static final Comparator<GroupProperty> grpCompare = Comparator.nullsFirst(Comparator.comparing(GroupProperty::getGrp));
        private static final Comparator<GroupProperty> propCompare = Comparator.nullsFirst(Comparator.comparing(GroupProperty::getProp));
        final static Comparator<GroupProperty> grpPropComparator = ComparatorUtils.chainedComparator(grpCompare, propCompare);
        IoTMetadataProperties.MetadataGroup grp;
        IoTMetadataProperties.MetadataProperty prop;

        @Override
        public int hashCode() {
            return grp.hashCode() * 31 + prop.hashCode() * 31;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof GroupProperty))
                return false;
            return compareTo((GroupProperty) obj) == 0;
        }

        @Override
        public int compareTo(GroupProperty o) {
            return grpPropComparator.compare(this, o);
        }
    }

}
