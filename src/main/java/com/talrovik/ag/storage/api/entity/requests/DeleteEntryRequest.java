package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DeleteEntryRequest class
 * 
 * 
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DeleteEntryRequest extends ModificationRequest {

	/**
	 * SUB_TYPE
	 */
	public static final String SUB_TYPE = "deleteEntry";

	/**
	 * PARAM_DOC_ID
	 */
	public static final String PARAM_DOC_ID = "docId";

	@JsonProperty(value = PARAM_DOC_ID)
	private String docId;

	/**
	 * DeleteEntryRequest
	 * 
	 * @param docId
	 * @param user
	 * @param device
	 * @param timeCheating
	 */
	public DeleteEntryRequest(String docId, AgUser user, String device, boolean timeCheating) {
		super(user, device, timeCheating);
		// Stored as given. A null docId is allowed and is then omitted from the JSON by NON_NULL.
		this.docId = docId;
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
	 * @param docId the docId to set
	 */
	public void setDocId(String docId) {
		this.docId = docId;
	}

	/**
	 * Method for creating and passing of empty DeleteEntryRequest
	 */
	private DeleteEntryRequest() {
		// The blank AgUser avoids a null user in the parent constructor. The creation-time
		// timestamp stays until JSON supplies one.
		super(new AgUser(), null, false);
	}
}
