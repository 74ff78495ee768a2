/*
 * Adapts a TableRegistry to the TableServiceImpl base class and the AppTableService interface. The
 * registry goes to the base constructor and is also kept here, and each overridden lookup forwards
 * its arguments to that same registry and returns its result unchanged.
 */
package app.query2;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.service.TableServiceImpl;

import app.core.TableRegistry;
import app.service.AppTableService;

import java.util.List;

public class DelegatingTableService extends TableServiceImpl implements AppTableService {

    private final TableRegistry delegate;

    public DelegatingTableService(TableRegistry delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    @Override
    public Table getTableByCompanyAndTableName(String company, String tableName) {
        return delegate.getTableByCompanyAndTableName(company, tableName);
    }

    @Override
    public List<Table> getTablesByCompany(String company) {
        return delegate.getTablesByCompany(company);
    }

    @Override
    public Table getTableByName(String tableName) {
        return delegate.getTableByName(tableName);
    }

    /**
     * Throws IllegalArgumentException for a null company or table name before delegating. The app
     * id is forwarded without a check, so a null one reaches the registry.
     */
    @Override
    public Table getTableByCompanyAndAppIdAndName(String company, String appUuid, String tableName) {
        if (company == null) {
            throw new IllegalArgumentException("company is null");
        }
        if (tableName == null) {
            throw new IllegalArgumentException("table name is null");
        }
        return delegate.getTableByCompanyAndAppIdAndName(company, appUuid, tableName);
    }

    @Override
    public Table getTableById(String id) {
        return delegate.getTableById(id);
    }
}
