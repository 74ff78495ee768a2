/*
 * Defines the metadata vocabulary for sensor packets: property constants, each with a column data
 * type, and groups listing the properties that a packet section carries. A static initializer
 * flattens the groups into one registry keyed by group name plus property name, such as
 * "gnssSpeed". It skips the identifier groups, the header bitmap and the non-JSON members of
 * JSON-bearing groups. getAllColumns and getMetadataColumns serve filtered copies of that
 * registry. main runs a BasePropertyHandler that filters and orders the columns, then hands them
 * to an output step such as printing table rows.
 */
package com.talrovik.inviu.ag.service.iiot;

import static com.talrovik.inviu.ag.service.iiot.IoTMetadataPropertiesV2.MetadataProperty.*;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import app.columns.ColumnDefinitions;

import app.columns.definition.DataTypeDefinition;

public class IoTMetadataPropertiesV2 {

    /**
     * Filled only in the static initializer; an entry looks like "powerBL" mapped to BL.
     */
    private static final Map<String, MetadataProperty> allColumns;

    /**
     * Selects the handler that main runs; the first program argument must match one of these names
     * exactly.
     */
    public enum MetadataGroupPropertyOutputModel {
        RedMine,
        PropertyModulator
    }

    /**
     * Each constant lists the properties of one packet section. A property may sit in several
     * groups, like RSSI in lora, wifi, bleBeacon and loraBeacon, and each group gives it a
     * separate column.
     */
    public enum MetadataGroup implements MetadataGroupAPI {

        header(Arrays.asList(ProtocolVersion, ProtocolVersionOutbound, PacketLength, SensorType, PacketID, Bitmap)),
        deviceIdentifiers(Arrays.asList(DSN, Type, Timestamp)),
        gatewayIdentifiers(Arrays.asList(GSN, Type, Timestamp)),
        gnss(Arrays.asList(Status, Lat, Lon, Alt, Speed, Heading, SIV, SFF, VDOP, HDOP)),
        sensors(Arrays.asList(Temperature, Humidity)),
        proximityCounter(Arrays.asList(Count)),
        boot(Arrays.asList(Count, OperationTime)),
        net(Arrays.asList(IPA)),
        gprs(Arrays.asList(IMSI, MNC, MCC, SS, NetType)),
        lora(Arrays.asList(RSSI, SNR)),
        device(Arrays.asList(FV, RR, ECSLC, FSFS, ECSLR, ComC)),
        wifi(Arrays.asList(RSSI, SSID)),
        command(Arrays.asList(TNO, ResponseType, ResponseDataSizeBytes, ResponseData)),
        bleBeacon(Arrays.asList(JSON, Count, Timestamp, ID, RSSI)),
        loraBeacon(Arrays.asList(JSON, Count, Timestamp, ID, RSSI)),
        power(Arrays.asList(BL, EV, LifeCons, BootCons)),
        ad(Arrays.asList(JSON, Count, Type, ID, Value)),
        flag(Arrays.asList(JSON, Count, Type, Timestamp, Value)),
        extra(Arrays.asList(DType, DSize, Data)),
        error(Arrays.asList(DSize, Data, EventTrigger)),
        mime(Arrays.asList(DType, Reserved, DSize, Data)),
        tele(Arrays.asList(Odometer)),
        version(Arrays.asList(JSON, Count, Type, Value)),
        digInput(Arrays.asList(EnabledData, StatesData)),
        mobile(Arrays.asList(IMSI2, IMEI, NetType)),
        cell(Arrays.asList(ID, LAC, MNC, MCC, SS)),
        cellView(Arrays.asList(JSON, Count, ID, LAC, MNC, MCC, SS)),
        ack(Arrays.asList(PacketID, Type)),
        termination(Arrays.asList(Crc8));;
        private List<MetadataProperty> _properties;

        /**
         * Keeps the list from Arrays.asList, which is fixed-size, so changing a group's properties
         * means editing its constant.
         */
        private MetadataGroup(List<MetadataProperty> props) {
            this._properties = props;
        }

        public List<MetadataProperty> getProperties() {
            return this._properties;
        }
    }

    /**
     * Each constant carries the column data type that ColumnDefinitions returns for the given type
     * name when the enum loads.
     */
    public enum MetadataProperty implements MetadataPropertyAPI {
        SS(ColumnDefinitions.getDefinition("number")),
        Lat(ColumnDefinitions.getDefinition("number")),
        Lon(ColumnDefinitions.getDefinition("number")),
        Alt(ColumnDefinitions.getDefinition("number")),
        SIV(ColumnDefinitions.getDefinition("number")),
        SFF(ColumnDefinitions.getDefinition("number")),
        Speed(ColumnDefinitions.getDefinition("number")),
        Heading(ColumnDefinitions.getDefinition("number")),
        MCC(ColumnDefinitions.getDefinition("number")),
        MNC(ColumnDefinitions.getDefinition("number")),
        NetType(ColumnDefinitions.getDefinition("number")),
        IPA(ColumnDefinitions.getDefinition("text")),
        ECSLC(ColumnDefinitions.getDefinition("number")),
        FV(ColumnDefinitions.getDefinition("number")),
        BL(ColumnDefinitions.getDefinition("number")),
        ECSLR(ColumnDefinitions.getDefinition("text")),
        ComC(ColumnDefinitions.getDefinition("number")),
        EV(ColumnDefinitions.getDefinition("number")),
        SSID(ColumnDefinitions.getDefinition("text")),
        VDOP(ColumnDefinitions.getDefinition("number")),
        HDOP(ColumnDefinitions.getDefinition("number")),
        RSSI(ColumnDefinitions.getDefinition("number")),
        Status(ColumnDefinitions.getDefinition("number")),
        Temperature(ColumnDefinitions.getDefinition("number")),
        Humidity(ColumnDefinitions.getDefinition("number")),
        Count(ColumnDefinitions.getDefinition("number")),
        PreviousCount(ColumnDefinitions.getDefinition("number")),
        OperationTime(ColumnDefinitions.getDefinition("number")),
        IMSI(ColumnDefinitions.getDefinition("text")),
        SNR(ColumnDefinitions.getDefinition("number")),
        RR(ColumnDefinitions.getDefinition("number")),
        FSFS(ColumnDefinitions.getDefinition("number")),
        DType(ColumnDefinitions.getDefinition("number")),
        DSize(ColumnDefinitions.getDefinition("number")),
        Data(ColumnDefinitions.getDefinition("text")),
        EventTrigger(ColumnDefinitions.getDefinition("text")),
        ProtocolVersion(ColumnDefinitions.getDefinition("number")),
        ProtocolVersionOutbound(ColumnDefinitions.getDefinition("number")),
        PacketLength(ColumnDefinitions.getDefinition("number")),
        SensorType(ColumnDefinitions.getDefinition("number")),
        Crc8(ColumnDefinitions.getDefinition("number")),
        PacketID(ColumnDefinitions.getDefinition("number")),
        Bitmap(ColumnDefinitions.getDefinition("text")),
        DSN(ColumnDefinitions.getDefinition("text")),
        GSN(ColumnDefinitions.getDefinition("text")),
        Timestamp(ColumnDefinitions.getDefinition("number")),
        TNO(ColumnDefinitions.getDefinition("number")),
        ResponseType(ColumnDefinitions.getDefinition("number")),
        ResponseDataSizeBytes(ColumnDefinitions.getDefinition("number")),
        ResponseData(ColumnDefinitions.getDefinition("text")),
        JSON(ColumnDefinitions.getDefinition("text")),
        Type(ColumnDefinitions.getDefinition("number")),
        ID(ColumnDefinitions.getDefinition("number")),
        LifeCons(ColumnDefinitions.getDefinition("number")),
        BootCons(ColumnDefinitions.getDefinition("number")),
        Value(ColumnDefinitions.getDefinition("number")),
        Odometer(ColumnDefinitions.getDefinition("number")),
        EnabledData(ColumnDefinitions.getDefinition("text")),
        StatesData(ColumnDefinitions.getDefinition("text")),
        /**
         * IMSI2 reports the name "IMSI", so in the mobile group its column key is "mobileIMSI",
         * the same suffix that IMSI gets in gprs as "gprsIMSI".
         */
        IMSI2(ColumnDefinitions.getDefinition("number"), IMSI.name()),
        IMEI(ColumnDefinitions.getDefinition("number")),
        LAC(ColumnDefinitions.getDefinition("number")),
        Reserved(ColumnDefinitions.getDefinition("number")),
        /**
         * Fields of the binary tracking layout; in no group, so they add no column.
         */
        Ignition(ColumnDefinitions.getDefinition("number")),
        GNSSAltitude(ColumnDefinitions.getDefinition("number")),
        GNSSLat(ColumnDefinitions.getDefinition("number")),
        GNSSLon(ColumnDefinitions.getDefinition("number")),
        GNSSSpeed(ColumnDefinitions.getDefinition("number")),
        GNSSHeading(ColumnDefinitions.getDefinition("number")),
        BatteryLevel(ColumnDefinitions.getDefinition("number"));

        private final DataTypeDefinition dataType;
        private final String nameOverride;

        private MetadataProperty(DataTypeDefinition dataType) {
            this(dataType, null);
        }

        @Override
        public DataTypeDefinition dataType() {
            return dataType;
        }

        @Override
        public String getName() {
            // Returns the override when one was given, else the constant's own name; column keys
            // are built from this, not from name().
            return Optional.ofNullable(this.nameOverride).orElse(name());
        }

        private MetadataProperty(DataTypeDefinition dataType, String name) {
            this.dataType = dataType;
            this.nameOverride = name;
        }

    }

    static {
        allColumns = new HashMap<String, MetadataProperty>();
        // Registry build: every group except the two identifier groups adds one entry for each
        // property it keeps.
        EnumSet.allOf(MetadataGroup.class).stream()
                .filter((grp) -> !MetadataGroup.deviceIdentifiers.equals(grp))
                .filter((grp) -> !MetadataGroup.gatewayIdentifiers.equals(grp))
                .forEach(new Consumer<MetadataGroup>() {

                    public void accept(MetadataGroup grp) {
                        // groups holding a JSON property keep only that property
                        Predicate<MetadataProperty> propertyPredicate = new Predicate<MetadataProperty>() {
                            public boolean test(MetadataProperty property) {
                                // Only the six listed groups are narrowed to JSON. For bleBeacon
                                // this leaves just "bleBeaconJSON", dropping Count, Timestamp, ID
                                // and RSSI, while every other group passes all its properties.
                                switch (grp) {
                                    case bleBeacon:
                                    case loraBeacon:
                                    case ad:
                                    case flag:
                                    case version:
                                    case cellView:
                                        return MetadataProperty.JSON.equals(property);
                                }
                                return true;
                            }
                        };
                        grp.getProperties().stream()
                                .filter((property) -> !MetadataProperty.Bitmap.equals(property))
                                .filter(propertyPredicate)
                                .forEach((property) -> {
                                    // The key is the group name followed by getName(), so gnss and
                                    // HDOP give "gnssHDOP"; a repeated key would overwrite the
                                    // earlier entry in the HashMap.
                                    getColumnRegistry().put(grp.name() + property.getName(), property);
                                });
                    }
                });
    }

    /**
     * Raw-typed access to the live registry map; writes through it change what getAllColumns
     * returns.
     */
    static Map getColumnRegistry() {
        return allColumns;
    }

    /**
     * The omissions name group/property pairs to drop; a null array is treated as empty, which
     * ModulationPropertyHandler relies on.
     */
    public static Map<String, MetadataPropertyAPI> getAllColumns(Pair<MetadataGroupAPI, MetadataPropertyAPI>... omissions) {
        List<String> omittedColumns
                = Arrays.stream(
                        Optional.ofNullable(omissions).orElse((Pair<MetadataGroupAPI, MetadataPropertyAPI>[]) new Pair[]{}))
                        .map((pr) -> ((MetadataGroup) pr.getLeft()).name() + pr.getRight().getName())
                        .collect(Collectors.toList());
        // Returns a new map on each call; pairs that name no registry key simply match nothing.
        Map<String, MetadataPropertyAPI> filtered
                = allColumns.entrySet().stream()
                        .filter((it) -> !omittedColumns.contains(it.getKey())) //eqiv. notIn
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return filtered;
    }

    public static Map<String, MetadataPropertyAPI> getMetadataColumns() {
        // The registry minus the seven server-side pairs, so "gnssLat", "gnssLon", "ackPacketID"
        // and the four mime columns are left out.
        return getAllColumns(getServerDataProcessingOmissions());
    }

    public static Pair<MetadataGroupAPI, MetadataPropertyAPI>[] getServerDataProcessingOmissions() {
        Pair.of(MetadataGroup.error, DSize);
        Pair.of(MetadataGroup.error, Data);
        Pair.of(MetadataGroup.error, EventTrigger);
        // These seven pairs are what getMetadataColumns and RedMineTablePropertyHandler drop.
        return new Pair[]{
            Pair.of(MetadataGroup.gnss, Lat),
            Pair.of(MetadataGroup.gnss, Lon),
            Pair.of(MetadataGroup.ack, PacketID),
            Pair.of(MetadataGroup.mime, MetadataProperty.DType),
            Pair.of(MetadataGroup.mime, MetadataProperty.Reserved),
            Pair.of(MetadataGroup.mime, DSize),
            Pair.of(MetadataGroup.mime, Data)};
    }

    public static void main(String[] args) {
        // With a null or empty argument array the model defaults to RedMine. Otherwise valueOf
        // reads the first argument and throws IllegalArgumentException for an unknown name.
        MetadataGroupPropertyOutputModel modelType = MetadataGroupPropertyOutputModel.valueOf(
                Arrays.stream(Optional.ofNullable(args).filter((a) -> a.length > 0).orElse(new String[]{MetadataGroupPropertyOutputModel.RedMine.name()})).findFirst().get());
        BasePropertyHandler handler;
        // PropertyModulator gets the modulation handler; RedMine falls through to the table
        // handler.
        switch (modelType) {
            case PropertyModulator:
                handler = new ModulationPropertyHandler();
                break;
            default:
                if (args != null && args.length > 1) {
                    String outputFile = args[1];
                }
                handler = new RedMineTablePropertyHandler();
                break;
        }
        // Runs the handler's fixed sequence: omissions, filtered registry, ordering, then handle.
        handler.execute();
    }

    /**
     * Takes all registry columns with nothing omitted, and its handle step does nothing with them.
     */
    public static class ModulationPropertyHandler extends BasePropertyHandler {

        @Override
        protected void handle(Map<String, MetadataPropertyAPI> outputColumns) {
        }

        protected Pair<MetadataGroupAPI, MetadataPropertyAPI>[] getOmissions() {
            // producer uses all properties
            return null;
        }
    }

    public static class RedMineTablePropertyHandler extends BasePropertyHandler {

        /**
         * Writes one line per column in the form |prefix.key|prefix.key||, where the prefix is
         * system_table_resource_device_technicalData, then prints the whole text to standard
         * output.
         */
        protected void handle(Map<String, MetadataPropertyAPI> outputColumns) {
            StringBuffer sb = new StringBuffer();
            Consumer<Map.Entry<String, MetadataPropertyAPI>> consumer = new Consumer<Map.Entry<String, MetadataPropertyAPI>>() {

                public void accept(Map.Entry<String, MetadataPropertyAPI> t) {
                    String key = t.getKey();
                    sb.append("|");
                    sb.append("system_table_resource_device_technicalData.");
                    sb.append(key);
                    sb.append("|");
                    sb.append("system_table_resource_device_technicalData.");
                    sb.append(key);
                    sb.append("|");
                    sb.append("|");
                    sb.append("\n");
                }
            };
            // Lines follow the iteration order of the map passed in, which process supplies as a
            // TreeMap.
            outputColumns.entrySet().stream()
                    .forEach(consumer);
            System.out.println(sb.toString());
        }

        protected Pair<MetadataGroupAPI, MetadataPropertyAPI>[] getOmissions() {
            return getServerDataProcessingOmissions();
        }
    }

    /**
     * Template for column output: execute asks the subclass for omissions, process builds the
     * ordered column map, and handle consumes it.
     */
    public static abstract class BasePropertyHandler {

        public void execute() {
            // getOmissions may return null, which getAllColumns treats as no omissions.
            process(getOmissions());
        }

        protected void process(Pair<MetadataGroupAPI, MetadataPropertyAPI>[] ommisions) {
            Map<String, MetadataPropertyAPI> reverseSorted
                    = getAllColumns(ommisions).entrySet().stream()
                            .sorted((left, right) -> StringUtils.compare(right.getKey(), left.getKey()))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (left, right) -> left, TreeMap::new));
            // The subclass output step receives the filtered, ordered columns.
            handle(reverseSorted);
        }

        protected abstract Pair<MetadataGroupAPI, MetadataPropertyAPI>[] getOmissions();

        protected abstract void handle(Map<String, MetadataPropertyAPI> outputColumns);
    }

    public static class MainStartWithArgument<T, E extends Enum<?>> {
    }
}
