/*
 * Defines hardware-info groups and properties as enums and builds a static registry from them,
 * keyed by group name plus property name. Each property carries a column data type. forColumnName
 * reverses a registry key back into its property and group.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;

import app.columns.ColumnDefinitions;

import app.columns.definition.DataTypeDefinition;

public class IoTHardwareInfoProperties {

    // keyed by group name followed by property name
    private static final Map<String, HardwareInfoProperty> allColumns = new HashMap<>();

    static {
        Collection<HardwareInfoGroup> allGroups = EnumSet.allOf(HardwareInfoGroup.class);
        // Runs once at class load, after allColumns is created, registering each group's
        // properties under the joined key: dev with Rev gives devRev, and bat with T gives batT.
        // CRC and EV belong to no group, so they get no key.
        allGroups.stream().forEach(new Consumer<HardwareInfoGroup>() {
            @Override
            public void accept(HardwareInfoGroup g) {
                g.getProperties().stream().forEach(p -> IoTHardwareInfoProperties.columnRegistry().put(g.name()+p.name(), p));
            }
        });
    }

    /**
     * A raw-typed view of the same map, used by the static block to add entries.
     */
    static Map columnRegistry() {
        return allColumns;
    }

    /**
     * Looks up the property, then takes everything before its first occurrence in the name as the
     * group. For example, devRev finds Rev at index 3, leaving dev, and gprsIMEI finds IMEI at
     * index 4, leaving gprs. columnName must be a registered key.
     */
    public static Pair<HardwareInfoProperty, HardwareInfoGroup> forColumnName(String columnName) {

        HardwareInfoProperty p = allColumns.get(columnName);
        return Pair.of(p, HardwareInfoGroup.valueOf(columnName.substring(0, columnName.indexOf(p.name()))));
    }

    public static Map<String, HardwareInfoProperty> getAllColumns() {
        return allColumns;
    }

    public enum HardwareInfoGroup {
        /**
         * One property constant can belong to several groups, as T does for dev, bat and gnss; the
         * group prefix keeps their registry keys apart.
         */
        dev(Arrays.asList(HardwareInfoProperty.T, HardwareInfoProperty.Rev, HardwareInfoProperty.FV, HardwareInfoProperty.Proc, HardwareInfoProperty.Rst)),
        bat(Arrays.asList(HardwareInfoProperty.T, HardwareInfoProperty.Mo, HardwareInfoProperty.Ma, HardwareInfoProperty.Cap)),
        lora(Arrays.asList(HardwareInfoProperty.MT)),
        gnss(Arrays.asList(HardwareInfoProperty.T, HardwareInfoProperty.V)),
        gprs(Arrays.asList(HardwareInfoProperty.IMEI, HardwareInfoProperty.IMSI)),
        b(Arrays.asList(HardwareInfoProperty.MAC)),
        w(Arrays.asList(HardwareInfoProperty.MAC))
        ;

        private List<HardwareInfoProperty> _properties;

        HardwareInfoGroup(List<HardwareInfoProperty> properties) {
            this._properties = properties;
        }

        public List<HardwareInfoProperty> getProperties() {
            return _properties;
        }
    }

    public enum HardwareInfoProperty implements ValueTypeEnum {
        /**
         * Each constant carries the text or number column definition, fetched when the enum is
         * first loaded.
         */
        T(ColumnDefinitions.getDefinition("text")), V(ColumnDefinitions.getDefinition("text")), Rev(ColumnDefinitions.getDefinition("number")),
        FV(ColumnDefinitions.getDefinition("text")), CRC(ColumnDefinitions.getDefinition("text")), Rst(ColumnDefinitions.getDefinition("text")),
        Proc(ColumnDefinitions.getDefinition("text")), IMSI(ColumnDefinitions.getDefinition("text")), IMEI(ColumnDefinitions.getDefinition("text")),
        Mo(ColumnDefinitions.getDefinition("text")), Ma(ColumnDefinitions.getDefinition("text")), Cap(ColumnDefinitions.getDefinition("text")),
        MT(ColumnDefinitions.getDefinition("text")), EV(ColumnDefinitions.getDefinition("number")), MAC(ColumnDefinitions.getDefinition("text"));

        private final DataTypeDefinition dataTypeValue;

        HardwareInfoProperty(final DataTypeDefinition dataType) {
            this.dataTypeValue = dataType;
        }

        @Override
        public DataTypeDefinition dataType() {
            return this.dataTypeValue;
        }

    }

    /**
     * Lets code read a constant's column type and name without knowing which enum it comes from;
     * each enum's built-in name method satisfies name.
     */
    public interface ValueTypeEnum {
        DataTypeDefinition dataType();

        String name();
    }

}
