/*
 * Finds a table by company, app and table id, lists an app's tables, or fetches one table by id.
 */
package storage.service;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.List;

public interface TableStore {

  Table findTable(String companyId, String appId, String tableId);

  List findTables(String companyId, String appId);

  Table getTableById(String tableId);

}
