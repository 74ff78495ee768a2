package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * CreateEntryRequest class
 * 
 *
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CreateEntryRequest extends ModificationRequest {

	/**
	 * SUB_TYPE
	 */
	public static final String SUB_TYPE = "createEntry";

	/**
	 * PARAM_DOC_ID
	 */
	public static final String PARAM_DOC_ID = "docId";

	/**
	 * PARAM_CONTENT
	 */
	public static final String PARAM_CONTENT = "content";

	/**
	 * Under the JSON key "columns" this holds a map from field name to data type id, not column
	 * objects.
	 */
	public static final String PARAM_COLUMN_TYPES = "columns";

	@JsonProperty(value = PARAM_DOC_ID)
	private String docId;

	@JsonProperty(value = PARAM_CONTENT)
	private Map<String, Object> content;

	@JsonProperty(value = PARAM_COLUMN_TYPES)
	private Map<String, String> columnTypes;

	/**
	 * CreateEntryRequest
	 * 
	 * @param entryData
	 * @param table
	 * @param user
	 * @param device
	 * @param timeCheating
	 */
	public CreateEntryRequest(Map<String, Object> entryData, Table table, AgUser user, String device,
			boolean timeCheating) {
		super(user, device, timeCheating);
		// Shallow copy, so later changes to entryData's map do not alter content. entryData must
		// not be null, and LinkedHashMap keeps the caller's key order.
		content = new LinkedHashMap<>(entryData);
		// Put after the copy, so a caller key "$tableId" is overwritten by the table id.
		content.put("$tableId", table.getId());
		columnTypes = new HashMap<>();
		for (Map.Entry<String, Object> field : entryData.entrySet()) {
			Column column = table.getColumnByFieldName(field.getKey());
			// Fields without a matching column get no type. For example, keys {a, b} with only a
			// known give {a: typeId}; "$tableId" never gets a type.
			if (column != null) {
				columnTypes.put(field.getKey(), column.getDataTypeDefinitionId());
			}
		}
	}

	/**
	 * The id of the entry a stored create request makes: "e" and the request's id.
	 */
	public static String createDocId(ModificationRequest request) {
		return "e" + request.getId();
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
	 * Method for creating and passing of empty CreateEntryRequest
	 */
	private CreateEntryRequest() {
		super(new AgUser(), null, false);
	}
}
