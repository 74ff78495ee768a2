package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AbstractAgDocument;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * ModificationRequest class
 * 
 *
 */
@JsonTypeInfo(
	use = JsonTypeInfo.Id.NAME,
	include = JsonTypeInfo.As.PROPERTY,
	property = ModificationRequest.PARAM_SUBTYPE)
@JsonSubTypes({
	// The "requestType" value picks the subclass on read. Each name must equal that class's
	// SUB_TYPE, and an unlisted subclass cannot be read back.
	@JsonSubTypes.Type(value = CreateEntryRequest.class, name = CreateEntryRequest.SUB_TYPE),
	@JsonSubTypes.Type(value = UpdateEntryRequest.class, name = UpdateEntryRequest.SUB_TYPE),
	@JsonSubTypes.Type(value = DeleteEntryRequest.class, name = DeleteEntryRequest.SUB_TYPE),
	@JsonSubTypes.Type(value = CommandExecutionRequest.class, name = CommandExecutionRequest.SUB_TYPE),
	@JsonSubTypes.Type(value = ReportGeneratorRequest.class, name = ReportGeneratorRequest.SUB_TYPE),
	@JsonSubTypes.Type(value = RemoteConfirmRequest.class, name = RemoteConfirmRequest.SUB_TYPE)
})
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public abstract class ModificationRequest extends AbstractAgDocument {

	/**
	 * TYPE
	 */
	public static final String TYPE = "request";
	
	/**
	 * PARAM_PROCESSED_REQUESTS
	 */
	public static final String PARAM_PROCESSED_REQUESTS = "processedRequests";

	/**
	 * PARAM_READY
	 */
	public static final String PARAM_READY = "ready";

	/**
	 * PARAM_ACTION_TIMESTAMP
	 */
	public static final String PARAM_ACTION_TIMESTAMP = "timestamp";

	/**
	 * PARAM_DEVICE
	 */
	public static final String PARAM_DEVICE = "device";

	/**
	 * PARAM_TIME_CHEATING
	 */
	public static final String PARAM_TIME_CHEATING = "timeCheating";

	/**
	 * PARAM_ACTOR_ID
	 */
	public static final String PARAM_ACTOR_ID = "userId";

	/**
	 * PARAM_ACTOR_COMPANY
	 */
	public static final String PARAM_ACTOR_COMPANY = "company";

	/**
	 * PARAM_SUBTYPE
	 */
	public static final String PARAM_SUBTYPE = "requestType";

	// The constructor never sets this, so it stays 0 until setProcessedRequests or JSON supplies
	// it.
	@JsonProperty(value = PARAM_PROCESSED_REQUESTS)
	private long processedRequests;

	@JsonProperty(value = PARAM_DEVICE)
	private String device;

	@JsonProperty(value = PARAM_ACTOR_ID)
	private String userId;

	@JsonProperty(value = PARAM_ACTOR_COMPANY)
	private String company;

	// Set to the creation time by the constructor. Deserialized requests keep that value only if
	// the JSON lacks "timestamp".
	@JsonProperty(value = PARAM_ACTION_TIMESTAMP)
	private long timestamp;

	@JsonProperty(value = PARAM_TIME_CHEATING)
	private boolean timeCheating;

	// Defaults to false and changes only through setReady or JSON.
	@JsonProperty(value = PARAM_READY)
	private boolean ready;

	/**
	 * The field contains sequence number of the request.
	 */
	private Integer sequence;

	/**
	 * The field informs if the request has already been replayed.
	 */
	private boolean replayed;

	/**
	 * ModificationRequest
	 * 
	 * @param user
	 * @param device
	 * @param timeCheating
	 */
	public ModificationRequest(AgUser user, String device, boolean timeCheating) {
		// user must not be null. Only its id and company are copied, never the user object itself.
		this.device = device;
		this.userId = user.getUserId();
		this.company = user.getCompany();
		// Milliseconds since the Unix epoch, taken from the local clock.
		this.timestamp = System.currentTimeMillis();
		this.timeCheating = timeCheating;
	}

	/**
	 * @return the company
	 */
	public String getCompany() {
		return company;
	}

	/**
	 * @return the device
	 */
	public String getDevice() {
		return device;
	}

	/**
	 * @return the processedRequests
	 */
	public long getProcessedRequests() {
		return processedRequests;
	}

	/**
	 * @return the sequence
	 */
	public Integer getSequence() {
		// This field has no @JsonProperty, so Jackson binds it by the bean name "sequence". It is
		// null until set.
		return sequence;
	}

	/**
	 * @return the subtype of specific ModificationRequest
	 */
	@JsonProperty(value = PARAM_SUBTYPE)
	public abstract String getSubType();

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	// Final, so every subclass reports "request". The subtypes are told apart only by getSubType.
	@Override
	public final String getType() {
		return TYPE;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @return the ready
	 */
	public boolean isReady() {
		return ready;
	}

	/**
	 * @return the replayed
	 */
	public boolean isReplayed() {
		// Bound by the bean name "replayed" and defaults to false.
		return replayed;
	}

	/**
	 * @return the timeCheating
	 */
	public boolean isTimeCheating() {
		return timeCheating;
	}

	/**
	 * @param company the company to set
	 */
	public void setCompany(String company) {
		this.company = company;
	}

	/**
	 * @param device the device to set
	 */
	public void setDevice(String device) {
		this.device = device;
	}

	/**
	 * @param processedRequests the processedRequests to set
	 */
	public void setProcessedRequests(long processedRequests) {
		this.processedRequests = processedRequests;
	}

	/**
	 * @param ready the ready to set
	 */
	public void setReady(boolean ready) {
		this.ready = ready;
	}

	/**
	 * @param replayed the replayed to set
	 */
	public void setReplayed(boolean replayed) {
		this.replayed = replayed;
	}

	/**
	 * @param sequence the sequence to set
	 */
	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	/**
	 * @param timeCheating the timeCheating to set
	 */
	public void setTimeCheating(boolean timeCheating) {
		this.timeCheating = timeCheating;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Method for creating and passing of empty ModificationRequest
	 */
	private ModificationRequest() {
	}
}
