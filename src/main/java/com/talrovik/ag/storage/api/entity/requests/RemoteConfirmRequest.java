package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * RemoteConfirmRequest class
 * Data container for RemoteConfirm sub type of {@link ModificationRequest} ModificationRequest
 * 
 *
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class RemoteConfirmRequest extends ModificationRequest {

	/**
	 * SUB_TYPE
	 */
	public static final String SUB_TYPE = "remoteConfirm";

	/**
	 * PARAM_DOC_ID
	 */
	public static final String PARAM_DOC_ID = "docId";
	
	/**
	 * PARAM_COLUMN_FIELD_NAME
	 */
	public static final String PARAM_COLUMN_FIELD_NAME = "columnFieldName";
	
	/**
	 * PARAM_MAIL_RECEIVER
	 */
	public static final String PARAM_MAIL_RECEIVER = "mailReceiver";
	
	/**
	 * PARAM_BODY
	 */
	public static final String PARAM_BODY = "body";
	
	/**
	 * PARAM_SUBJECT
	 */
	public static final String PARAM_SUBJECT = "subject";

	/**
	 * PARAM_CONFIRM_RETRY_TEXT
	 */
	public static final String PARAM_CONFIRM_RETRY_TEXT = "confirmRetryText";

	/**
	 * PARAM_CONFIRM_NO_LONGER_POSSIBLE_TEXT
	 */
	public static final String PARAM_CONFIRM_NO_LONGER_POSSIBLE_TEXT = "confirmNoLongerPossibleText";

	/**
	 * PARAM_CONFIRM_SUCCESS_TEXT
	 */
	public static final String PARAM_CONFIRM_SUCCESS_TEXT = "confirmSuccessText";

	/**
	 * Same "docId" key as the other entry subtypes.
	 */
	@JsonProperty(value = PARAM_DOC_ID)
	private String docId;
	
	@JsonProperty(value = PARAM_COLUMN_FIELD_NAME)
	private String columnFieldName;
		
	@JsonProperty(value = PARAM_MAIL_RECEIVER)
	private String mailReceiver;
	
	@JsonProperty(value = PARAM_BODY)
	private String body;
	
	@JsonProperty(value = PARAM_SUBJECT)
	private String subject;

	/**
	 * Only setters fill the three confirm texts, never the constructor. While they are null,
	 * NON_NULL omits them from the JSON.
	 */
	@JsonProperty(value = PARAM_CONFIRM_RETRY_TEXT)
	private String confirmRetryText;

	@JsonProperty(value = PARAM_CONFIRM_NO_LONGER_POSSIBLE_TEXT)
	private String confirmNoLongerPossibleText;

	@JsonProperty(value = PARAM_CONFIRM_SUCCESS_TEXT)
	private String confirmSuccessText;

	/**
	 * RemoteConfirmRequest constructor
	 * 
	 * @param docId
	 * @param columnFieldName 
	 * @param mailReceiver 
	 * @param subject
	 * @param body
	 * @param user user
	 * @param deviceId deviceId
	 * @param timeCheating timeCheating
	 */
	public RemoteConfirmRequest(String docId, String columnFieldName, String mailReceiver, String subject,
			String body, AgUser user, String deviceId, boolean timeCheating) {
		// The parameters take subject before body, but each is assigned by name, so swapping
		// arguments at a call site swaps mail subject and body.
		super(user, deviceId, timeCheating);
		this.docId = docId;
		this.columnFieldName = columnFieldName;
		this.mailReceiver = mailReceiver;
		this.body = body;
		this.subject = subject;
	}

	/**
	 * @return the body
	 */
	public String getBody() {
		return body;
	}

	/**
	 * @return the columnFieldName
	 */
	public String getColumnFieldName() {
		return columnFieldName;
	}

	/**
	 * @return the confirmNoLongerPossibleText
	 */
	public String getConfirmNoLongerPossibleText() {
		return confirmNoLongerPossibleText;
	}

	/**
	 * @return the confirmRetryText
	 */
	public String getConfirmRetryText() {
		return confirmRetryText;
	}

	/**
	 * @return the confirmSuccessText
	 */
	public String getConfirmSuccessText() {
		return confirmSuccessText;
	}

	/**
	 * @return the docId
	 */
	public String getDocId() {
		return docId;
	}

	/**
	 * @return the mailReceiver
	 */
	public String getMailReceiver() {
		return mailReceiver;
	}

	@Override
	public String getSubType() {
		return SUB_TYPE;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param body the body to set
	 */
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * @param columnFieldName the columnFieldName to set
	 */
	public void setColumnFieldName(String columnFieldName) {
		this.columnFieldName = columnFieldName;
	}

	/**
	 * @param confirmNoLongerPossibleText the confirmNoLongerPossibleText to set
	 */
	public void setConfirmNoLongerPossibleText(String confirmNoLongerPossibleText) {
		this.confirmNoLongerPossibleText = confirmNoLongerPossibleText;
	}

	/**
	 * @param confirmRetryText the confirmRetryText to set
	 */
	public void setConfirmRetryText(String confirmRetryText) {
		this.confirmRetryText = confirmRetryText;
	}

	/**
	 * @param confirmSuccessText the confirmSuccessText to set
	 */
	public void setConfirmSuccessText(String confirmSuccessText) {
		this.confirmSuccessText = confirmSuccessText;
	}

	/**
	 * @param docId the docId to set
	 */
	public void setDocId(String docId) {
		this.docId = docId;
	}

	/**
	 * @param mailReceiver the mailReceiver to set
	 */
	public void setMailReceiver(String mailReceiver) {
		this.mailReceiver = mailReceiver;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * No-arg constructor for reflective creation. The blank AgUser lets the parent constructor
	 * read user fields without a null, and device starts null until JSON supplies it.
	 */
	private RemoteConfirmRequest() {
		super(new AgUser(), null, false);
	}

}
