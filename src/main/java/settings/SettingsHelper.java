package settings;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import app.columns.ColumnDefinitions;
import app.columns.definition.DataTypeDefinition;
import app.columns.definition.Field;
import app.columns.rules.BaseSetting;
import app.columns.rules.FieldSetting;

/**
 * Helpers over the column catalogue's settings and an entry's values.
 */
public final class SettingsHelper {

    private static final String ROOT = "_root";

    /**
     * Called for each value of a field of the wanted type; its result replaces the value.
     */
    public interface ValueCallback {
        Object perform(Object value, String fieldName, Long updatedAt, String convertedFieldName);
    }

    private SettingsHelper() {
    }

    /**
     * Whether the setting's value is a single boolean (a switch).
     */
    public static boolean isBooleanSetting(BaseSetting setting) {
        List<Field> parameters = setting.getParameters();
        return parameters != null && parameters.size() == 1 && parameters.get(0).getType() == Field.FieldType.BOOLEAN;
    }

    /**
     * The settings of the data type that are rules.
     */
    @SuppressWarnings("unchecked")
    public static List<FieldSetting> getSettings(DataTypeDefinition dataType) {
        return dataType.getReferenceSettings();
    }

    /**
     * Passes each value of the entry that belongs to a field of the given type to the callback:
     * for each column of the table whose data type has such fields, the whole value (field "_root")
     * or the map entry of that field, for each item of a list value. The callback gets the column's
     * field name, the table's timestamp and the field's path ("column" or "column.field"); what it
     * returns is put in place of the value.
     */
    @SuppressWarnings("unchecked")
    public static void processFieldValues(Map values, Field.FieldType type, Table table, ValueCallback callback) {
        for (Column column : table.getColumns()) {
            DataTypeDefinition dataType = ColumnDefinitions.getDefinition(column.getDataTypeDefinitionId());
            Object value = values.get(column.getField());
            if (dataType == null || value == null) {
                continue;
            }
            List<Field> fields = dataType.getFieldsByType(type);
            if (fields.isEmpty()) {
                continue;
            }
            if (value instanceof List) {
                for (ListIterator<Object> items = ((List<Object>) value).listIterator(); items.hasNext();) {
                    Object item = items.next();
                    Object result = process(item, fields, column.getField(), table.getTimestamp(), callback);
                    if (result != item) {
                        items.set(result);
                    }
                }
            } else {
                Object result = process(value, fields, column.getField(), table.getTimestamp(), callback);
                if (result != value) {
                    values.put(column.getField(), result);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object process(Object item, List<Field> fields, String fieldName, long updatedAt, ValueCallback callback) {
        for (Field field : fields) {
            if (ROOT.equals(field.getName())) {
                item = callback.perform(item, fieldName, updatedAt, fieldName);
            } else if (item instanceof Map && ((Map<String, Object>) item).get(field.getName()) != null) {
                Map<String, Object> parts = (Map<String, Object>) item;
                parts.put(field.getName(), callback.perform(parts.get(field.getName()), fieldName, updatedAt,
                        fieldName + "." + field.getName()));
            }
        }
        return item;
    }
}
