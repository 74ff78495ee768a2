package schema;

import com.talrovik.inviu.ag.service.iiot.IoTMetadataPropertiesV2.MetadataGroup;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import metadata.SchemaField;
import metadata.MetadataSchema;
import metadata.MetadataField;

/**
 * Metadata schemas by device type. Every device type sends its identifiers first, then the
 * header, the gateway identifiers and its position.
 */
public class MetadataSchemaFactory {

    private static final List<MetadataGroup> LAYOUT = Arrays.asList(MetadataGroup.deviceIdentifiers, MetadataGroup.header,
            MetadataGroup.gatewayIdentifiers, MetadataGroup.gnss);

    public static MetadataSchema forDeviceType(Integer deviceTypeId) {
        if (deviceTypeId == null) {
            throw new IllegalArgumentException("No device type given");
        }
        return new MetadataSchema(LAYOUT.stream()
                .map(group -> new MetadataSchema.Group(group.getProperties().stream()
                        .<SchemaField>map(property -> new MetadataField(group, property)).collect(Collectors.toList())))
                .collect(Collectors.toList()));
    }
}
