/*
 * Holds a single column of values, one GnValue per row, for the ROWSCOLUMN data type. It follows
 * DtRows: the text form is suppressed unless asked for, uniqueToString joins each value's unique
 * form, and clone copies each value through its own clone.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.List;

public class DtRowsColumn extends GnValue{
	
	private List<GnValue> rowsColumn = new ArrayList<>();
	
	public DataType getDataType(){
        return DataType.ROWSCOLUMN;
    }
	
	public String dtToJsonString() throws JsonProcessingException
	{
	    ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
	    return mapper.writeValueAsString(this);
	}
	
	public DtRowsColumn dtFromJsonString(String value) throws JsonProcessingException
	{
	    ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
	    return mapper.readValue(value, DtRowsColumn.class);
	}
	
	public DtRowsColumn() {
		
	}

	public DtRowsColumn(List<GnValue> rowsColumn) {
		this.rowsColumn = rowsColumn;
	}
	
	public List<GnValue> getRowsColumn() {
		return this.rowsColumn;
	}
	
	public void setRowsColumn( List<GnValue> rowsColumn) {
		this.rowsColumn = rowsColumn;
	}
	
	public void addRow( GnValue row) {
		this.rowsColumn.add(row);
	}
	
	@Override
	public String toString() {
		return toString(false);
	}
	/**
	 * Without print, a fixed message is returned. With print, a null entry still gets its "row i"
	 * header but no value line, because instanceof is false for null.
	 */
	public String toString(boolean print) {
		if(!print){
			return "RowsColumn will not be printed due to speed issue it steals time in processing.";
		}
		String res = "\n";
		List<GnValue> m = this.getRowsColumn();
		for(int i=0; i<m.size();i++) {
			res += "row "+(i)+"\n";
			if(m.get(i) instanceof GnValue) {
				GnValue v = m.get(i);
				res += v.toString()+"\n";
			}
		}		
		return res != null? res: "NULL";
	}
	
	@Override
	public String uniqueToString()
	{
		// Each value's unique form is followed by "|", so values "a" and "b" give "a|b|".
		String rowsColumnsText="";
		for(GnValue value : rowsColumn)
		{
			rowsColumnsText=rowsColumnsText + value.uniqueToString() + "|";
		}
		return rowsColumnsText;
	}
	
	
	public GnValue clone() {
		List<GnValue> clonedRowsColumn = new ArrayList<>();
		try {
			
	    	// Null entries are kept as null, so row positions in the copy line up with the source.
	    	for(GnValue v : this.getRowsColumn()) {
	    		
	    		clonedRowsColumn.add(v == null ? null : v.clone());
	    	}
	    	DtRowsColumn clonedRC = new DtRowsColumn();
	    	clonedRC.setRowsColumn(clonedRowsColumn);
	    	return clonedRC;
	    } catch (Exception e) {
	        throw new IllegalStateException("Could not clone rows column", e);
	    }
	}

}
