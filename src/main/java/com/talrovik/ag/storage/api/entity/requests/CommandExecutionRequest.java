package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * CommandExecutionRequest class
 * 
 *
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CommandExecutionRequest extends ModificationRequest {

	/**
	 * SUB_TYPE
	 */
	public static final String SUB_TYPE = "commandExecution";

	/**
	 * PARAM_ACTOR_NAME
	 */
	public static final String PARAM_ACTOR_NAME = "userName";

	/**
	 * PARAM_COMMAND_ID
	 */
	public static final String PARAM_COMMAND_ID = "commandId";

	/**
	 * PARAM_COMMAND_NAME
	 */
	public static final String PARAM_COMMAND_NAME = "commandValue";

	/**
	 * PARAM_REPORT_FILE_NAME
	 */
	public static final String PARAM_REPORT_FILE_NAME = "fileName";

	/**
	 * PARAM_RESULT
	 */
	public static final String PARAM_RESULT = "result";

	/**
	 * The constructor never sets this, so it stays null until setFileName. NON_NULL then leaves it
	 * out of the JSON.
	 */
	@JsonProperty(value = PARAM_REPORT_FILE_NAME)
	private String fileName;

	@JsonProperty(value = PARAM_ACTOR_NAME)
	private String userName;

	@JsonProperty(value = PARAM_COMMAND_ID)
	private String commandId;

	/**
	 * The JSON key is "commandValue", not the field name "commandName".
	 */
	@JsonProperty(value = PARAM_COMMAND_NAME)
	private String commandName;

	@JsonProperty(value = PARAM_RESULT)
	private String result;

	/**
	 * CommandExecutionRequest
	 * 
	 * @param commandId
	 * @param commandName
	 * @param result
	 * @param user
	 * @param device
	 * @param timeCheating
	 */
	public CommandExecutionRequest(String commandId, String commandName, String result, AgUser user, String device,
			boolean timeCheating) {
		super(user, device, timeCheating);
		// user must not be null, since the parent constructor already reads it. Only the name
		// string is copied, so a later change to user's name does not reach this request.
		this.userName = user.getUserName();
		this.commandId = commandId;
		this.commandName = commandName;
		this.result = result;
	}

	/**
	 * @return the commandId
	 */
	public String getCommandId() {
		return commandId;
	}

	/**
	 * @return the commandName
	 */
	public String getCommandName() {
		return commandName;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return the result
	 */
	public String getResult() {
		return result;
	}

	@Override
	public String getSubType() {
		return SUB_TYPE;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param commandId the commandId to set
	 */
	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}

	/**
	 * @param commandName the commandName to set
	 */
	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Method for creating and passing of empty CommandExecutionRequest
	 */
	private CommandExecutionRequest() {
		// No-arg constructor for reflective creation. The blank AgUser lets the parent constructor
		// read user fields without a null, and JSON values then replace them.
		super(new AgUser(), null, false);
	}

}
