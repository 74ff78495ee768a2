/*
 * Looks up and updates values in DtRows. Rows are identified by the text of their "_id" or
 * "$tableId" column, and updateValue relies on findRowById to locate the row it edits in place.
 */
package app.diagnostics;

import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;

public abstract class RowHelper {
    /**
     * Returns null only for an empty list or a null row. An index out of range on a non-empty list
     * throws from get.
     */
    public static GnValue getValueAt(int index, DtRows rowsParam, String colId) {
        if (rowsParam.getRows().size() == 0) {
            return null;
        }

        DtRow row = rowsParam.getRows().get(index);
        if (row != null) {
            return row.get(colId);
        } else {
            return null;
        }
    }

    public static DtRow findRowById(DtRows rowsParam, String id) {
        for (DtRow row : rowsParam.getRows()) {
            // For each row "_id" is checked before "$tableId", and the first row matching either
            // is returned.
            if (row.containsKey("_id") && row.get("_id").getValue(DtText.class).getText().equals(id)) {
                return row;
            }
            if (row.containsKey("$tableId") && row.get("$tableId").getValue(DtText.class).getText().equals(id)) {
                return row;
            }
        }

        return null;
    }

    /**
     * Returns the same rowsParam, changed in place. An empty list or an unknown id leaves it
     * untouched. An existing column is always replaced, while a new column is added only when
     * addIfNotExist is true.
     */
    public static DtRows updateValue(String id, DtRows rowsParam, GnValue val, boolean addIfNotExist) {
        if (rowsParam.getRows().size() != 0) {
            DtRow row = RowHelper.findRowById(rowsParam, id);
            if (row == null) {
                return rowsParam;
            }
            if (row.containsKey(val.getColumn_Id())) {
                row.put(val.getColumn_Id(), val);
            } else if (addIfNotExist) {
                row.put(val.getColumn_Id(), val);
            }
        }
        return rowsParam;
    }
}
