package app.service;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.service.TableService;

import java.util.List;

/**
 * The table service the storage handler hands out for an app: the service's look-ups plus those by
 * company and by name alone.
 */
public interface AppTableService extends TableService {

    Table getTableByCompanyAndTableName(String company, String tableName);

    List<Table> getTablesByCompany(String company);

    Table getTableByName(String tableName);
}
