package com.talrovik.inviu.ag.service.iiot.model;

import com.talrovik.inviu.ag.service.iiot.IoTMetadataPropertiesV2;
import com.talrovik.inviu.ag.service.iiot.IotSensorData;
import com.talrovik.inviu.ag.service.iiot.SensorFunction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import metadata.MetadataField;

import metadata.MetadataRegistry;

/**
 * Proximity counter sensor data.
 * 
 *
 */
@Deprecated
public class ProximityCounter extends IotSensorData {

    /** The cnt. */
    public static final String cnt = "cnt";

    /** The comment. */
    public static final String comment = "comment";

    /** The p rct. */
    public static final String p_RCT = "p_RCT";

    /**
     * Identifiers.
     *
     * @return the list
     */
    public static List<String> identifiers() {
        // The comment key is left out; only the two count keys are returned as identifiers.
        return Arrays.asList(cnt, p_RCT);
    }

    /**
     * Sensor name.
     *
     * @return the snsr name
     */
    public static String sensorFunction() {
        return SensorFunction.proximityCounters.name();
    }

    /**
     * Instantiates a new proximity counter.
     *
     * @param pluginId the plugin id
     */
    public ProximityCounter(final String pluginId) {
        super(pluginId);
    }

    /**
     * Instantiates a new ProximityCounter with the given source map.
     *
     * @param src the source map
     */
    public ProximityCounter(final Map<String, Object> src) {
        super(src);
    }

    public String getComment() {
        return super.getAsString(comment);
    }

    /**
     * Gets the count.
     *
     * @return the count
     */
    public Integer getCount() {
        // Any exception from the read yields 1, so to callers a failed read looks the same as a
        // stored count of 1.
        try {
            return super.getAsInteger(cnt);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Gets the previous count.
     *
     * @return the previous count
     */
    public Long getPreviousCount() {
        // Any exception from the read yields 0, so a failed read looks the same as a stored
        // previous count of 0.
        try {
            return super.getAsLong(p_RCT);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Editable proximity counter.
     * 
     *
     */
    public static class ProximityCounterEdit extends ProximityCounter {

        /**
         * Instantiates a new proximity counter edit.
         *
         * @param pluginId the plugin id
         */
        public ProximityCounterEdit(final String pluginId) {
            super(pluginId);
        }

        @Override
        public void fromIoTBinary(final Integer version,
                final Map<String, Object> expanded) {
            // The base class fills its own fields first; only after that are the count fields of
            // the proximity counter group copied.
            super.fromIoTBinary(version, expanded);
            // copy the count fields of the proximity counter group from the expanded values
            Consumer<MetadataField> fieldConsumer = new Consumer<MetadataField>() {

                @Override
                public void accept(MetadataField mField) {
                    String key = mField.getName();
                    Object value = expanded.get(key);
                    // Keys that are absent from the expanded map are skipped, so a value already
                    // stored for them stays in place.
                    if (value != null) {
                        IoTMetadataPropertiesV2.MetadataProperty prop = mField.getProperty();
                        switch (prop) {
                        case Count:
                            setCount(value);
                            break;
                        case PreviousCount:
                            setPreviousCount(value);
                            break;
                        // Any other property in the group is ignored here.
                        default:
                            break;
                        }
                    }
                }
            };
            // The registry for the given version decides which field names are looked up in the
            // expanded map.
            MetadataRegistry.forVersion(version).getMetadata()
                    .groups().proximityCounters().getFields().stream()
                    .forEach(fieldConsumer);
        }

        /**
         * Sets the count.
         *
         * @param value the new count
         */
        public void setCount(final Object value) {
            super.nonNullPut(cnt, value);
        }

        /**
         * Sets the previous count.
         *
         * @param value the new previous count
         */
        public void setPreviousCount(final Object value) {
            super.nonNullPut(p_RCT, value);
        }

        /**
         * Instantiates a new proximity counter edit with the given source map.
         *
         * @param src the source map
         */
        public ProximityCounterEdit(final Map<String, Object> src) {
            super(src);
        }
    }

}
