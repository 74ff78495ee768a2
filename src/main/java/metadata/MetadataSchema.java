/*
 * Wraps a caller's list of groups in Definition and Groups so that payload groups are reached by
 * their position; the list is held as given.
 */
package metadata;

import java.util.Collection;
import java.util.List;

/**
 * The metadata layout of a device type: its groups of fields in payload order.
 */
public class MetadataSchema {

    private final Definition definition;

    /**
     * Each schema builds its Definition once, here; getDefinition returns that same object on
     * every call.
     */
    public MetadataSchema(List<Group> groups) {
        this.definition = new Definition(new Groups(groups));
    }

    public Definition getDefinition() {
        return definition;
    }

    public static class Definition {
        private final Groups groups;

        Definition(Groups groups) {
            this.groups = groups;
        }

        public Groups groups() {
            return groups;
        }
    }

    /**
     * The groups by their position in the payload.
     */
    public static class Groups {
        private final List<Group> groups;

        Groups(List<Group> groups) {
            this.groups = groups;
        }

        /**
         * Positions are zero-based list indexes: first reads index 0, third index 2 and fourth
         * index 3, so fourth needs at least four groups or List.get throws
         * IndexOutOfBoundsException.
         */
        public Group first() {
            return groups.get(0);
        }

        public Group third() {
            return groups.get(2);
        }

        public Group fourth() {
            return groups.get(3);
        }
    }

    public static class Group {
        private final Collection<SchemaField> fields;

        public Group(Collection<SchemaField> fields) {
            this.fields = fields;
        }

        public Collection<SchemaField> getFields() {
            return fields;
        }
    }
}
