/*
 * Describes a query over one table: app, table and view names, view type, emitted columns and key
 * columns. It adds a hash computed from those fields and a table document id that is built on
 * first use and then cached.
 */
package com.obrolio.entities;

import com.talrovik.ag.storage.api.forms.ViewType;

import java.util.ArrayList;
import java.util.List;

import app.query2.TableRepository;

public class QuerySchema {



	private String appId;
	private String tableName;
	private String viewName;
	private ViewType viewType;
	private List<String> columns;
	private List<String> keys;
	private String emitType = "id";
	private String tableIdWithoutCompany;

	public void addColumn(String columnName){
		// Lists start null and are created on the first add; duplicate names are kept.
		if(columns == null){
			columns=new ArrayList<String>();
		}
		columns.add(columnName);
	}

	public void addKey(String keyColumnName){
		if(keys == null){
			keys = new ArrayList<String>();
		}
		keys.add(keyColumnName);
	}

	public String getAppId(){
		return this.appId;
	}

	public List<String> getColumns(){
		return this.columns;
	}


	public String getEmitType(){
		return this.emitType;
	}

	public int getHashcode(){
	// Null fields print as "null", so appId "a", table "t", no view type and the default emit type
	// hash the string "atnullid". Columns and view name are left out of the hash.
	return 	(this.appId + this.tableName + this.viewType + this.emitType + (this.keys == null ? "" : this.keys.toString())).hashCode();
	}


	public List<String> getKeys(){
		return this.keys;
	}

	public String getTableIdWithoutCompany(){
		// Built once from appId and tableName and then cached; changing either one afterwards does
		// not refresh it.
		if(this.tableIdWithoutCompany == null){
			this.tableIdWithoutCompany = TableRepository.buildDocumentId(this.appId, this.tableName);
		}
		return this.tableIdWithoutCompany;
	}


	public String getTableName(){
		return this.tableName;
	}


	public String getViewName(){
		return this.viewName;
	}


	public ViewType getViewType(){
		return this.viewType;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}


	public void setColumns(List<String> columns) {
		this.columns = columns;
	}


	public void setEmitType(String emitType) {
		this.emitType = emitType;
	}


	public void setKeys(List<String> keys) {
		this.keys = keys;
	}


	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setViewName(String viewName){
		this.viewName = viewName;
	}


	public void setViewType(ViewType viewType) {
		this.viewType = viewType;
	}
}
