package metadata;

import com.talrovik.inviu.ag.service.iiot.IoTMetadataPropertiesV2;

/**
 * One field of a device type's metadata schema: the key its value has in a decoded payload, and
 * the metadata property and group it stands for.
 */
public interface SchemaField {

    String getKey();

    IoTMetadataPropertiesV2.MetadataProperty getProperty();

    IoTMetadataPropertiesV2.MetadataGroup getGroup();
}
