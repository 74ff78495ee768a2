/*
 * Declares Table lookups by company, app id, table name or id, on top of those that TableStore
 * declares.
 */
package app.core;

import com.talrovik.ag.storage.api.entity.Table;

import storage.service.TableStore;

import java.util.List;

/**
 * Looks up the table documents of an app database.
 */
public interface TableRegistry extends TableStore {

    Table getTableByCompanyAndTableName(String company, String tableName);

    List<Table> getTablesByCompany(String company);

    Table getTableByName(String tableName);

    Table getTableUnsupported(String tenantBusinessName, String appId, String tableName);

    /**
     * Unlike getTablesByCompany, this lookup also takes an app id.
     */
    List<Table> getTablesByCompanyForUser(String company, String appId);

    Table getMainUserTable(String tableName);

    /**
     * The lookup is keyed by company, app id and table name together.
     */
    Table getTableByCompanyAndAppIdAndName(String company, String appId, String tableName);

    Table getTableById(String id);
}
