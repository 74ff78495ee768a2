/*
 * Wraps a raw map and compares options by its "id" entry, falling back to "value" when no id is
 * present.
 */
package app.option;

import java.util.Map;
import java.util.Objects;

public class Option {

    public final Map data;

    public Option(Map data) {
        this.data = data;
    }

    public String getId() {
        return Objects.toString(data.get("id"), null);
    }

    public Map getData() {
        return data;
    }

    public String getValue() {
        return Objects.toString(data.get("value"), null);
    }

    /**
     * Ids are compared as strings, so ids 1 and "1" match; when this id is null, only another
     * id-less option with an equal, or likewise null, value matches.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Option)) return false;
        Option o = (Option) obj;
        String oid = o.getId();
        String id = getId();
        if (id != null) return id.equals(oid);
        if (oid == null) {
            if (getValue() != null)
                return getValue().equals(o.getValue());
            if (getValue() == o.getValue()) return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        String id = getId();
        return (id != null ? id.hashCode() : Objects.hashCode(getValue())) * 31;
    }

}
