/*
 * Reads relation flags from a settings map and uses the value flag to choose which of two fields,
 * "reference" or "value", is dropped from a field list.
 */
package app.columns.definition;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RelationSettings {

    private final boolean weak;

    private final boolean value;

    private final String item;

    /**
     * Expects settings to hold a "relation" map and a "reference" map; missing weak or value keys
     * default to false, and non-Boolean values fail the cast.
     */
    @SuppressWarnings("unchecked")
    public RelationSettings(Map settings) {
        Map relation = (Map) settings.get("relation");
        if (relation == null) {
            throw new IllegalArgumentException("Setting relation not found");
        }
        this.weak = (Boolean) relation.getOrDefault("weak", Boolean.FALSE);
        this.value = (Boolean) relation.getOrDefault("value", Boolean.FALSE);

        item = (String) ((Map) settings.get("reference")).get("item");
    }

    /**
     * With value set, this drops the field named "reference"; otherwise it drops "value". Returns
     * a new list, and every item must be a Field.
     */
    public List filterItems(List items) {
        if (value) {
            return (List) items.stream().filter(v -> !"reference".equals(((Field) v).getName())).collect(Collectors.toList());
        }
        return (List) items.stream().filter(v -> !"value".equals(((Field) v).getName())).collect(Collectors.toList());
    }

    public boolean isValue() {
        return value;
    }

    public boolean isWeak() {
        return weak;
    }
}
