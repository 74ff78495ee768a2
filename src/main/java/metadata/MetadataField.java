package metadata;

import com.talrovik.inviu.ag.service.iiot.IoTMetadataPropertiesV2.MetadataGroup;
import com.talrovik.inviu.ag.service.iiot.IoTMetadataPropertiesV2.MetadataProperty;

/**
 * A field of a binary payload layout. Its name, the key of its value in the decoded payload, is
 * the group name followed by the property name (e.g. "deviceIdentifiersTimestamp").
 */
public class MetadataField implements SchemaField {

    private final String name;
    private final MetadataGroup group;
    private final MetadataProperty property;
    private boolean flag;

    public MetadataField(String groupName, MetadataGroup group, MetadataProperty property) {
        this.name = groupName + property.getName();
        this.group = group;
        this.property = property;
    }

    public MetadataField(MetadataGroup group, MetadataProperty property) {
        this(group.name(), group, property);
    }

    public String getName() {
        return name;
    }

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public MetadataProperty getProperty() {
        return property;
    }

    @Override
    public MetadataGroup getGroup() {
        return group;
    }

    /**
     * Clears the field's flag before its value is read again.
     */
    public void resetFlag() {
        flag = false;
    }
}
