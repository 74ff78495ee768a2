package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * UpdateEntryRequest class
 * 
 *
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class UpdateEntryRequest extends ModificationRequest {

	/**
	 * SUB_TYPE
	 */
	public static final String SUB_TYPE = "updateEntry";

	/**
	 * PARAM_DOC_ID
	 */
	public static final String PARAM_DOC_ID = "docId";

	/**
	 * PARAM_CONTENT
	 */
	public static final String PARAM_CONTENT = "content";

	/**
	 * PARAM_PREVIOUS_MODIFICATION_REQUESTS
	 */
	public static final String PARAM_PREVIOUS_MODIFICATION_REQUESTS = "prevRequests";

	/**
	 * Under the JSON key "columns" this holds a map from field name to data type id.
	 */
	public static final String PARAM_COLUMN_TYPES = "columns";

	/**
	 * The constructor never sets this, so it stays null until setPreviousRequests. Each element is
	 * written with its own "requestType", so the list may mix subtypes.
	 */
	@JsonProperty(value = PARAM_PREVIOUS_MODIFICATION_REQUESTS)
	private List<ModificationRequest> previousRequests;

	@JsonProperty(value = PARAM_DOC_ID)
	private String docId;

	@JsonProperty(value = PARAM_CONTENT)
	private Map<String, Object> content;

	@JsonProperty(value = PARAM_COLUMN_TYPES)
	private Map<String, String> columnTypes;

	/**
	 * UpdateEntryRequest
	 * 
	 * @param docId
	 * @param entryData
	 * @param table
	 * @param user
	 * @param device
	 * @param timeCheating
	 */
	public UpdateEntryRequest(String docId, Map<String, Object> entryData, Table table, AgUser user, String device,
			boolean timeCheating) {
		super(user, device, timeCheating);
		this.docId = docId;
		// Shallow copy that keeps the caller's key order. entryData must not be null, and table
		// must not be null either.
		content = new LinkedHashMap<>(entryData);
		// Put after the copy, so a caller key "$tableId" is overwritten.
		content.put("$tableId", table.getId());
		columnTypes = new HashMap<>();
		for (Map.Entry<String, Object> field : entryData.entrySet()) {
			Column column = table.getColumnByFieldName(field.getKey());
			// Fields with no matching column get no type entry, so columnTypes can hold fewer keys
			// than content. "$tableId" never gets a type.
			if (column != null) {
				columnTypes.put(field.getKey(), column.getDataTypeDefinitionId());
			}
		}
	}

	/**
	 * @return the columnTypes
	 */
	public Map<String, String> getColumnTypes() {
		return columnTypes;
	}

	/**
	 * @return the content
	 */
	public Map<String, Object> getContent() {
		return content;
	}

	/**
	 * @return the docId
	 */
	public String getDocId() {
		return docId;
	}

	/**
	 * @return the previous modification requests
	 */
	public List<ModificationRequest> getPreviousRequests() {
		return previousRequests;
	}

	@Override
	public String getSubType() {
		return SUB_TYPE;
	}

	/**
	 * @param columnTypes the columnTypes to set
	 */
	public void setColumnTypes(Map<String, String> columnTypes) {
		this.columnTypes = columnTypes;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(Map<String, Object> content) {
		this.content = content;
	}

	/**
	 * @param docId the docId to set
	 */
	public void setDocId(String docId) {
		this.docId = docId;
	}

	/**
	 * @param previousRequests the previous modification requests to set
	 */
	public void setPreviousRequests(List<ModificationRequest> previousRequests) {
		this.previousRequests = previousRequests;
	}

	/**
	 * Method for creating and passing of empty UpdateEntryRequest
	 */
	private UpdateEntryRequest() {
		super(new AgUser(), null, false);
	}
}
