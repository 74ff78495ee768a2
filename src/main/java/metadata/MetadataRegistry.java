/*
 * Builds the field layout for a protocol version. forVersion checks the version, then wraps two
 * groups of MetadataField objects in Groups and Metadata, which callers reach through
 * getMetadata().groups(). A new layout is built on each call, and each group's list keeps the
 * property order given in forVersion.
 */
package metadata;

import com.talrovik.inviu.ag.service.iiot.IoTMetadataPropertiesV2.MetadataGroup;
import com.talrovik.inviu.ag.service.iiot.IoTMetadataPropertiesV2.MetadataProperty;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Field layouts of the binary sensor payloads by protocol version. Field order matters: the
 * tracking layout sends the ignition status before the values it gates.
 */
public class MetadataRegistry {

    private static final int VERSION = 2;

    private final Metadata metadata;

    private MetadataRegistry(Metadata metadata) {
        this.metadata = metadata;
    }

    public static MetadataRegistry forVersion(Integer version) {
        // Only version 2 has a layout; the null test comes first because comparing a null Integer
        // with an int would unbox it and throw NullPointerException.
        if (version == null || version != VERSION) {
            throw new IllegalArgumentException("No binary payload layout for protocol version " + version);
        }
        // The tracking fields get a null MetadataGroup, so their getGroup returns null, while the
        // proximity fields carry proximityCounter.
        return new MetadataRegistry(new Metadata(new Groups(
                fields("proximityCounters", MetadataGroup.proximityCounter, MetadataProperty.Count, MetadataProperty.PreviousCount),
                fields("trackingEvents", null, MetadataProperty.Ignition, MetadataProperty.GNSSLat, MetadataProperty.GNSSLon,
                        MetadataProperty.GNSSAltitude, MetadataProperty.GNSSSpeed, MetadataProperty.GNSSHeading,
                        MetadataProperty.BatteryLevel))));
    }

    /**
     * Each field's key is the group name followed by the property's name, so all fields of one
     * group share that prefix.
     */
    private static Group fields(String name, MetadataGroup group, MetadataProperty... properties) {
        return new Group(Arrays.stream(properties).map(p -> new MetadataField(name, group, p)).collect(Collectors.toList()));
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private final Groups groups;

        Metadata(Groups groups) {
            this.groups = groups;
        }

        public Groups groups() {
            return groups;
        }
    }

    public static class Groups {
        private final Group proximityCounters;
        private final Group trackingEvents;

        Groups(Group proximityCounters, Group trackingEvents) {
            this.proximityCounters = proximityCounters;
            this.trackingEvents = trackingEvents;
        }

        public Group proximityCounters() {
            return proximityCounters;
        }

        public Group trackingEvents() {
            return trackingEvents;
        }
    }

    public static class Group {
        private final List<MetadataField> fields;

        Group(List<MetadataField> fields) {
            this.fields = fields;
        }

        public Collection<MetadataField> getFields() {
            return fields;
        }
    }
}
