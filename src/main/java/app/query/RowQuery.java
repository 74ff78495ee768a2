package app.query;

import com.obrolio.entities.datatypes.DtRows;
import com.talrovik.ag.storage.api.forms.QueryType;

import java.util.List;

/**
 * Reads the rows of an app's tables: by table, by id, by field values, by a named query of the
 * app's queries.xml, or by a SQL++ string.
 */
public interface RowQuery {

    DtRows findRowsByTableName(String tableName);

    DtRows getRowsByTableName(String tableName);

    DtRows getRowsByTableId(String tableId);

    DtRows queryRowsByFields(String tableName, List queryFields, List queryValues, List rangeValues,
            QueryType queryType, int limit, int from, String splitKeyValues);

    DtRows queryRowsByQueryName(String queryName, String tableName, List queryValues, List rangeValues,
            QueryType queryType, int limit, int from, String splitKeyValues);

    DtRows queryRowsWithColumns(String queryName, String tableName, List queryValues, List rangeValues,
            QueryType queryType, int limit, int from, String splitKeyValues, String[] selectedColumns);

    DtRows getRowById(String rowId);

    List getAllDocuments();

    DtRows queryBySql(String sql);
}
