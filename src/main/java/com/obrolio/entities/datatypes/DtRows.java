/*
 * A table value for the ROWS data type: an ordered list of DtRow maps from column name to GnValue.
 * getInternalValue lets an ActionSet aimed at this instance pick out one cell by row index and
 * column name. clone copies the table cell by cell through each cell's own clone, while the JSON
 * methods use the application's ObjectMapper.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.model.ActionSet;

public class DtRows extends GnValue {
	
	@JsonProperty("rows")
	private List<DtRow> rows = new ArrayList<>();

	public DataType getDataType(){
        return DataType.ROWS;
    }
	
	public String dtToJsonString() throws JsonProcessingException
	{
	    ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
	    return mapper.writeValueAsString(this);
	}
	
	public DtRows dtFromJsonString(String value) throws JsonProcessingException
	{
	    ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
	    return mapper.readValue(value, DtRows.class);
	}
	
	/**
	 * Identity, not equality, decides whether the action set targets this instance. A cell is
	 * returned only when the row index is not -1 and a column name is set; in every other case the
	 * whole table comes back. An index past the last row throws.
	 */
	public GnValue getInternalValue(ActionSet set) {

        if (set.getTargetValue() == this) {
            if (set.getRowIndex() != -1 && set.getColumnName() != null) {

                return getRows().get(set.getRowIndex()).get(set.getColumnName());
            }
        }
        return this;
    }
	
	public DtRows(){
		
	}
	public DtRows(List<DtRow> row) {
		this.rows = row;
	}
	
	public List<DtRow> getRows() {
		return this.rows;
	}
	
	public void setRows( List<DtRow> rows) {
		this.rows = rows;
	}
	
	public void addRows( List<DtRow> rows) {
		this.rows.addAll(rows);
	}
	
	public void addRow( DtRow row) {
		this.rows.add(row);
	}
	
	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * Without print, a fixed message is returned so that large tables are not walked. With print,
	 * each row gets a "row i" header, and each cell gets its quoted key, "->", and its value on
	 * its own line.
	 */
	public String toString(boolean print) {
		if(!print){
			return "Rows will not be printed due to speed issue it steals time in processing.";
		}
		String res = "\n";
		for(int i=0; i<getRows().size();i++) {
			res += "row "+(i)+"\n";
			if(getRows().get(i) instanceof Map) {
				Map<String, GnValue> m = getRows().get(i);
				for(String key: m.keySet()) {
					GnValue v = m.get(key);
					res += "\"" + key + "\"" + "->"+"\n";
					res += v.toString()+"\n";
				}
			}
		}		
		return res != null? res: "NULL";
	}
	
	/**
	 * Every cell of every row is followed by "|", with no mark between rows, so rows [a,b] and [c]
	 * give "a|b|c|".
	 */
	@Override
	public String uniqueToString()
	{
		String rowsText="";
		for(DtRow dtRow : rows)
		{
			for(GnValue cellValue : dtRow.values())
			{
				rowsText=rowsText + cellValue.uniqueToString()+"|";
			}
		}
		return rowsText;
	}
	
	
	/**
	 * Null cells stay null, and the column id inherited from GnValue is carried over. A failing
	 * cell clone is rethrown as IllegalStateException.
	 */
	public GnValue clone() {
        List<DtRow> clonedRows = new ArrayList<>();
        try {
            
        	for(DtRow row : this.getRows()) {
        		DtRow clonedRow = new DtRow();
                for(String k : row.keySet()) {
                	if(row.get(k) != null)
                		clonedRow.put(k, row.get(k).clone());
                	else
                		clonedRow.put(k, null);
                }
        		clonedRows.add(clonedRow);
        	}
        	DtRows clonedDtRows = new DtRows();
        	clonedDtRows.setColumn_Id(this.getColumn_Id());
        	clonedDtRows.setRows(clonedRows);
        	return clonedDtRows;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to clone rows", e);
        }
    }
    
	
}
