/*
 * Looks up table definitions: a single table by id or by company, module id and name, or every
 * table of one company's module.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.List;

/**
 * Service interface for table look-ups.
 */
public interface TableService {

    Table getTableByCompanyAndAppIdAndName(String company, String moduleId, String name);

    Table getTableById(String id);

    List<Table> getTablesByCompanyAndAppId(String company, String moduleId);
}
