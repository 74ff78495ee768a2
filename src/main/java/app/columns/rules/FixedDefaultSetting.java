/*
 * Supplies a default value fixed at construction; getValue is overridden so the column's own
 * settings are ignored. The setting is never multi-valued and carries no sign.
 */
package app.columns.rules;

import com.talrovik.ag.storage.api.entity.Column;

import app.columns.definition.Field;

public class FixedDefaultSetting extends DefaultValueSetting {

    private Object fixedValue;

    public FixedDefaultSetting(String name, Object fixedValue, Field... parameters) {
        super(name, false, false, parameters);
        this.fixedValue = fixedValue;
    }

    @Override
    public Object getValue(Column column) {
        return fixedValue;
    }

}
