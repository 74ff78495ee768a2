/*
 * Contract for objects that expose a section id, its key-value map and a DataRecord view.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

public interface Sectioned {

	public DataRecord asRowFacade();
	
	public String getSectionId();
	
	public Map<String, Object> getSection();
	
}
