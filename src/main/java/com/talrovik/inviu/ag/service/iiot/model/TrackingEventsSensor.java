package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.plugin.service.StatusTracker;
import com.talrovik.inviu.ag.service.iiot.IoTMetadataPropertiesV2;
import com.talrovik.inviu.ag.service.iiot.IotSensorData;
import com.talrovik.inviu.ag.service.iiot.SensorFunction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import metadata.MetadataField;

import metadata.MetadataRegistry;

import gps.CoordinateRow;

/**
 * The Class TrackingEventsSensor.
 */
@Deprecated
public class TrackingEventsSensor extends IotSensorData {

    /** The Constant te_coord. */
    public static final String te_coord = "te_coord";

    /** The Constant comment. */
    public static final String comment = "comment";

    /** The te coord latitude. */
    public static final String te_coord_lat = "te_coord_lat";

    /** The te coord longitude. */
    public static final String te_coord_lon = "te_coord_lon";

    /** The te head. */
    public static final String te_head = "te_head";

    /** The Constant te_speed. */
    public static final String te_speed = "te_speed";

    /** The Constant te_bV. */
    public static final String te_bV = "te_bV";

    /** The Constant te_eV. */
    public static final String te_eV = "te_eV";

    /** The te di1. */
    public static final String te_di1 = "te_di1";

    /** The te di2. */
    public static final String te_di2 = "te_di2";

    /** The te di3. */
    public static final String te_di3 = "te_di3";

    /** The te di4. */
    public static final String te_di4 = "te_di4";

    /** The te altitude. */
    public static final String te_altitude = "te_altitude";

    /**
     * Identifiers.
     *
     * @return the list
     */
    public static List<String> identifiers() {
        // Both te_coord and its separate lat and lon keys are listed, even though the setters
        // write latitude and longitude into the te_coord map. The comment key is not listed.
        return Arrays.asList(te_coord, te_coord_lat, te_coord_lon, te_head,
                te_speed, te_bV, te_eV, te_di1, te_di2, te_di3, te_di4,
                te_altitude);
    }

    /**
     * Sensor name.
     *
     * @return the snsr name
     */
    public static String sensorFunction() {
        return SensorFunction.trackingEvents.name();
    }

    /**
     * Instantiates a new tracking events sensor.
     *
     * @param pluginId the plugin id
     */
    public TrackingEventsSensor(final String pluginId) {
        super(pluginId);
    }

    /**
     * Editable tracking events sensor.
     * 
     *
     */
    public static class TrackingEventsSensorEdit extends TrackingEventsSensor {
        /**
         * Instantiates a new tracking events sensor edit.
         *
         * @param pluginId the plugin id
         */
        public TrackingEventsSensorEdit(final String pluginId) {
            super(pluginId);
        }

        /**
         * Lets the anonymous consumer reach the private battery setter through an explicitly
         * passed instance.
         */
        static void applyBatteryLevel(TrackingEventsSensorEdit thiz,
                Object value) {
            thiz.setBatteryLevel(value);
        }

        @Override
        public void fromIoTBinary(final Integer version,
                final Map<String, Object> expanded) {
            // Base fields are decoded first; the tracking fields below are applied on top of them.
            super.fromIoTBinary(version, expanded);
            // values are applied only while the last status value seen is 0
            final StatusTracker status = new StatusTracker();
            Consumer<MetadataField> fieldConsumer = new Consumer<MetadataField>() {
                @Override
                public void accept(MetadataField mField) {
                    String key = mField.getName();
                    Object value = expanded.get(key);
                    // Every field has its flag reset, including fields with no value, so this must
                    // stay ahead of the early return.
                    mField.resetFlag();
                    if (value == null) {
                        return;
                    }
                    IoTMetadataPropertiesV2.MetadataProperty prop = mField.getProperty();
                    switch (prop) {
                    case Ignition:
                        // The value must be an Integer, otherwise this throws ClassCastException.
                        // Each field is gated by the status last set before it in the field
                        // sequence, so the position of the Ignition field matters.
                        status.set((Integer) value);
                        break;
                    default:
                        // A non-zero status skips every later value property until a following
                        // Ignition field sets the status back to 0.
                        if (status.get() != 0) {
                            break;
                        }
                        switch (prop) {
                        case GNSSAltitude:
                            setGNSSAltitude(value);
                            break;
                        // Latitude and longitude are not stored under their own keys; they are
                        // merged into the te_coord map.
                        case GNSSLat:
                            setGNSSLat(value);
                            break;
                        case GNSSLon:
                            setGNSSLon(value);
                            break;
                        case GNSSSpeed:
                            setGNSSSpeed(value);
                            break;
                        case GNSSHeading:
                            setGNSSHeading(value);
                            break;
                        case BatteryLevel:
                            applyBatteryLevel(TrackingEventsSensorEdit.this,
                                    value);
                            break;
                        default:
                            break;

                        }
                        // Leaves the outer switch once the gated property has been handled.
                        break;
                    }
                }
            };
            // Fields are fed to the consumer in the sequence the versioned registry returns them,
            // and the ignition gating depends on that sequence.
            MetadataRegistry.forVersion(version).getMetadata()
                    .groups().trackingEvents().getFields().stream().forEach(fieldConsumer);
        }

        /**
         * Sets the battery level.
         *
         * @param value the new battery level
         */
        private void setBatteryLevel(final Object value) {
            super.nonNullPut(te_bV, value);
        }

        /**
         * Return the map coordinate.
         *
         * @return the coordinates
         */
        public Map<String, Object> getCoordinates() {
            return super.getAsMap(te_coord);
        }

        /**
         * Sets the gnss altitude.
         *
         * @param value the new gnss altitude
         */
        public void setGNSSAltitude(final Object value) {
            super.nonNullPut(te_altitude, value);
        }

        /**
         * Sets the gnss heading.
         *
         * @param value the new gnss heading
         */
        public void setGNSSHeading(final Object value) {
            super.nonNullPut(te_head, value);
        }

        /**
         * Sets the gnss lat.
         *
         * @param value the new gnss lat
         */
        public void setGNSSLat(final Object value) {
            // Starts from the map already stored under te_coord rather than a new one, so latitude
            // and longitude end up in one shared entry.
            CoordinateRow r = new CoordinateRow(this.getCoordinates());
            // The value must be a Double; an Integer or any other type throws ClassCastException.
            r.setLatitude(DecimalHelper.formatLatOrLong((Double) value));
            super.nonNullPut(te_coord, r.getRow());
        }

        /**
         * Sets the gnss lon.
         *
         * @param value the new gnss lon
         */
        public void setGNSSLon(final Object value) {
            CoordinateRow r = new CoordinateRow(this.getCoordinates());
            // The value must be a Double, as for latitude.
            r.setLongitude(DecimalHelper.formatLatOrLong((Double) value));
            super.nonNullPut(te_coord, r.getRow());
        }

        /**
         * Sets the gnss speed.
         *
         * @param value the new gnss speed
         */
        public void setGNSSSpeed(final Object value) {
            super.nonNullPut(te_speed, value);
        }
    }
}
