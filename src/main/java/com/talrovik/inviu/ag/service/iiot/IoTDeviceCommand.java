/*
 * Wraps a device command row. Constructors build a new command from a binary model config or from
 * a runtime configuration, and getters read its fields back. changeStatus moves the command
 * through CommandStatus and stamps the time of each change. The runtime constructor chains through
 * the PENDING constructor, so type, timeout, status and TNO are written before the sender,
 * external id, hex command, DSN and creation time. invalidate sets an error note, the red colour
 * and INVALID status together, and CommandError pairs device-side failures with numeric codes.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.talrovik.inviu.ag.service.iiot.cmd.IoTCommandModels;
import com.talrovik.inviu.ag.service.iiot.cmd.RuntimeCommandConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.columns.ColumnDefinitions;

public class IoTDeviceCommand extends DataRecord {


  /**
   * One static ObjectMapper parses stored responses for every instance; Jackson's ObjectMapper can
   * be shared across threads once configured.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  /**
   * Wraps an existing command row.
   */
  public IoTDeviceCommand(Map<String, Object> row) {
    super(row);
  }

  public IoTDeviceCommand(CommandStatus status, Long tno, IoTCommandModels.BinaryModelCommand cmdConfig, Integer timeoutSeconds) {
    this(new HashMap<>());
    setCommandType(cmdConfig.getCommandIndex());
    setCommandTimeout(timeoutSeconds);
    // changeStatus also stamps command_status_change, so a new command's change time equals its
    // construction time.
    changeStatus(status);
    setTNO(tno);
  }

  /**
   * Creates a command in PENDING status.
   */
  public IoTDeviceCommand(Long tno, IoTCommandModels.BinaryModelCommand cmdConfig, Integer timeoutSeconds) {
    this(CommandStatus.PENDING, tno, cmdConfig, timeoutSeconds);
  }

  /**
   * Utility constructor for runtime config
   */
  public IoTDeviceCommand(Long tno, String commandHex, final String serialNumber,
                          RuntimeCommandConfiguration runtimeCommandConfiguration) {
    // The config's type supplies the BinaryModelCommand whose index becomes command_type, and its
    // timeout becomes command_timeout.
    this(tno, runtimeCommandConfiguration.getConfig().getType(), runtimeCommandConfiguration.getConfig().getTimeoutSeconds());
    setSender(runtimeCommandConfiguration.getSender());
    setExternalCommandId(runtimeCommandConfiguration.getExternalCommandId());
    setCommand(commandHex);
    setDeviceSerialNumber(serialNumber);
    // Only this constructor sets command_creation; commands built by the other constructors have
    // no creation time.
    setCreationTimestamp(System.currentTimeMillis());
  }

  public void changeStatus(CommandStatus newStatus) {
    super.setAsEnum("command_status", newStatus);
    // Every status change records the current milliseconds, so getStatusChangeTimestamp reflects
    // the last transition, including one made by invalidate.
    getRow().put("command_status_change", System.currentTimeMillis());
  }

  public String getCommand() {
    // Returns null when the key is absent; a stored value that is not a String throws
    // ClassCastException.
    return (String) getRow().getOrDefault("command_command", null);
  }

  public Map<String, String> getCommandParameters() {
    // Always returns a new empty map; nothing is read from the row.
    return new HashMap<>();
  }

  public int getCommandTimeoutSeconds() {
    try {
      return super.getAsInteger("command_timeout");
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public int getCommandType() {
    return super.getAsInteger("command_type");
  }

  public String getComments() {
    return super.getAsString("command_comments");
  }

  public Long getCreationTimestamp() {
    return getAsLong("command_creation");
  }

  public String getDeviceSerialNumber() {
    // Expects DSN to hold a map with a "value" entry, which setDeviceSerialNumber writes through
    // ColumnDefinitions.valueParam.
    return (String) super.getAsMap("DSN").get("value");
  }

  public String getErrorCode() {
    return super.getNullableString("command_error_code");
  }

  public String getExternalCommandId() {
    return super.getNullableString("command_externalId");
  }

  public String getHexBinary() {
    return super.getAsString("command_outboundCommandMessageHexEncodedBites");
  }

  public Map<String, Object> getResponse() {
    // The stored response is parsed as JSON into a map: an absent value returns null, and so does
    // text that Jackson cannot parse.
    String inputValue = super.getNullableString("command_response");
    if (inputValue != null) {
      try {
        return mapper.readValue(inputValue, Map.class);
      } catch (IOException e) {
        return null;
      }
    }
    return null;
  }

  public String getSender() {
    return super.getAsString("command_source");
  }

  public String getStatus() {
    return super.getNullableString("command_status");
  }

  public long getStatusChangeTimestamp() {
    try {
      // When getAsLong throws NumberFormatException, the change timestamp reads as 0.
      return super.getAsLong("command_status_change");
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public Long getTNO() {
    return getAsLong("command_tno");
  }

  public void invalidate(String errorMsg) {
    // The message goes to command_comments and is then readable through getComments.
    super.nonNullPut("command_comments", errorMsg);
    super.setColor(DataRecord.Color.Red);
    changeStatus(CommandStatus.INVALID);
  }

  public void setCommand(String command) {
    super.nonNullPut("command_command", command);
  }

  public void setDeviceSerialNumber(String serialNumber) {
    super.nonNullPut("DSN", ColumnDefinitions.valueParam(serialNumber));
  }

  public void setErrorCode(Integer errorCode) {
    // A plain put is used, so a null errorCode is stored as is.
    getRow().put("command_error_code", errorCode);
  }

  public void setHexBinary(String hexEncodedCommand) {
    super.nonNullPut("command_outboundCommandMessageHexEncodedBites", hexEncodedCommand);
  }

  public void setResponse(String response64Encoded) {
    // A plain put is used, so a null response is stored as is, and getResponse then returns null.
    getRow().put("command_response", response64Encoded);
  }

  private void setCommandTimeout(Integer timeoutSeconds) {
    super.nonNullPut("command_timeout", timeoutSeconds);
  }

  private void setCommandType(int commandType) {
    super.nonNullPut("command_type", commandType);
  }

  private void setCreationTimestamp(long creationTimestamp) {
    super.nonNullPut("command_creation", creationTimestamp);
  }

  private void setExternalCommandId(String externalId) {
    super.nonNullPut("command_externalId", externalId);
  }

  private void setSender(final String system) {
    super.nonNullPut("command_source", system);
  }

  private void setTNO(Long TNO) {
    super.nonNullPut("command_tno", TNO);
  }

  /**
   * Each constant carries a message and a numeric code, 1 to 3 in declaration order; the
   * constructor takes the message first.
   */
  public enum CommandError {

    COMMAND_REJECTED("NAK received by device", 1),

    ERROR_ILLEGAL_HEX("Queue holds illegal HEX code for the command. (NULL, or illegal chars.)", 2),

    ERROR_NO_TNO("Command in queue has no TNO.", 3);

    private int code;
    private String msg;

    CommandError(String msg, int code) {
      this.msg = msg;
      this.code = code;
    }

    public int getCode() {
      return code;
    }

    public String getMessage() {
      return msg;
    }

  }

  public enum CommandStatus {

    PENDING,
    SENT,
    RESPONSE_RECEIVED,
    CANCELED,
    TIMEOUT,
    INVALID,

    ;

    /**
     * Builds a fresh list of constant names in declaration order, from "PENDING" to "INVALID".
     */
    public static List<String> names() {
      List<String> ret = new ArrayList<>();
      Arrays.stream(CommandStatus.values()).forEach(item -> ret.add(item.name()));
      return ret;
    }

  }
}
