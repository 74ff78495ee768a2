package app.data;

import com.obrolio.entities.datatypes.DtRow;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.Map;

/**
 * Writes rows of the app's tables (as modification requests, or into the transaction queue while
 * transaction mode is on).
 */
public interface DataHandler {

    boolean insertRow(String tableName, DtRow row);

    boolean updateRow(String tableName, DtRow row);

    boolean updateRowForApp(String appId, String tableName, DtRow row);

    boolean insertEntry(String appId, String tableName, Table table, Map entry, boolean androidOriginated);

    boolean updateEntry(String appId, String tableName, Table table, Map entry, boolean androidOriginated);

    boolean deleteEntry(String appId, String id, boolean androidOriginated);
}
