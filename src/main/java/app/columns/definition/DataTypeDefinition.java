/*
 * Describes a data type as a type id, a raw list of Field objects, a raw list of BaseSetting
 * objects and an array flag. The lookup methods walk those lists and return new filtered lists, so
 * setFields and setSettings must be called before them.
 */
package app.columns.definition;

import app.columns.rules.BaseSetting;
import app.columns.rules.FieldSetting;

import java.util.ArrayList;
import java.util.List;

public class DataTypeDefinition {

    /**
     * The required flag is fixed here; no setter changes it later.
     */
    public DataTypeDefinition(boolean required) {
        this.required = required;
    }

    private String typeId;

    private List fields;

    private List settings;

    private final boolean required;

    private boolean array;

    /**
     * Builds on getFieldsByType, so names come back in the same order as the matching fields, and
     * no match gives an empty list.
     */
    public List getFieldNames(Field.FieldType type) {
        List fieldNames = new ArrayList<>();
        for (Field field : (List<Field>) getFieldsByType(type)) {
            fieldNames.add(field.getName());
        }
        return fieldNames;
    }

    public List getFields() {
        return fields;
    }

    /**
     * Compares enum constants by identity; e.g. fields [a:TEXT, b:INTEGER, c:TEXT] asked for TEXT
     * yield [a, c].
     */
    public List getFieldsByType(Field.FieldType type) {
        List fieldsByType = new ArrayList<>();
        for (Field field : (List<Field>) fields) {
            if (field.getType() == type) {
                fieldsByType.add(field);
            }
        }
        return fieldsByType;
    }

    public String getTypeId() {
        return typeId;
    }

    public List getSettings() {
        return settings;
    }

    /**
     * Every setting's key must be non-null, since equals is called on it; all settings sharing the
     * key are returned, in list order.
     */
    public List getSettingsByKey(String key) {
        List settingsByKey = new ArrayList();
        for (BaseSetting setting : (List<BaseSetting>) settings) {
            if (setting.getKey().equals(key)) {
                settingsByKey.add(setting);
            }
        }
        return settingsByKey;
    }

    /**
     * Keeps only FieldSetting instances in list order; the capacity is sized to all settings as an
     * upper bound.
     */
    public List<FieldSetting> getReferenceSettings() {
        List<FieldSetting> refSettings = new ArrayList<>(settings.size());
        for (BaseSetting setting : (List<BaseSetting>) settings) {
            if (setting instanceof FieldSetting) {
                refSettings.add((FieldSetting) setting);
            }
        }
        return refSettings;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public void setFields(List fields) {
        this.fields = fields;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public void setSettings(List settings) {
        this.settings = settings;
    }

    @Override
    public String toString() {
        return "DataTypeDefinition{" +
                "id='" + typeId + '\'' +
                ", fields=" + fields +
                ", settings=" + settings +
                ", array=" + array +
                '}';
    }
}
