package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.Table;

import storage.service.TableStore;

import java.util.List;

/**
 * This class is a facade for accessing a database
 * 
 */
public class TableServiceImpl implements TableService {

	private final TableStore tableDao;

	/**
	 * Creates table facade service
	 * 
	 * @param tableDao
	 *            table dao
	 */
	public TableServiceImpl(final TableStore tableDao) {
		this.tableDao = tableDao;
	}

	/**
	 * Getter for table
	 * 
	 * @return table
	 */
	@Override
	public Table getTableByCompanyAndAppIdAndName(String company,
			String moduleId, String name) {
		// moduleId is not checked here and may be null, unlike in getTablesByCompanyAndAppId.
		if (company == null) {
			throw new IllegalArgumentException("company is null");
		}
		if (name == null) {
			throw new IllegalArgumentException("table name is null");
		}
		Table table = tableDao.findTable(company, moduleId, name);
		return table;
	}

	/**
	 * Getter for table by id
	 * 
	 * @return table
	 */
	@Override
	public Table getTableById(String id) {
		if (id == null) {
			throw new IllegalArgumentException("tableId is null");
		}
		// The store's result is returned as is, without a null check.
		Table table = tableDao.getTableById(id);
		return table;
	}

	/**
	 * Getter for tables
	 * 
	 * @return company table
	 */
	@Override
	public List<Table> getTablesByCompanyAndAppId(String company,
			String moduleId) {
		if (company == null) {
			throw new IllegalArgumentException("company is null");
		}
		if (moduleId == null) {
			throw new IllegalArgumentException("appId name is null");
		}
		List<Table> table = tableDao.findTables(company, moduleId);
		return table;
	}
}
