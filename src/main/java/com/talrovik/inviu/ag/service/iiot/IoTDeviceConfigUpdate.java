/*
 * Builds a record of one config update sent to a device. The constructor stamps it pending with
 * the current time and copies the device serial, its installed and pending solutions, and the
 * queued command's TNO into row fields. setResult later writes the final state into the same
 * result field and adds a result time, so a record moves from pending to its outcome in that
 * order.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.HashMap;
import java.util.Map;

import app.columns.ColumnDefinitions;
import app.option.Option;

/**
 * Data holder showing initial immediate config update provision attempt - includes report of command
 * result
 */
public class IoTDeviceConfigUpdate extends DataRecord {

  private void setDSN(IoTDevice a_device) {
    super.nonNullPut("DSN", ColumnDefinitions.valueParam(a_device.getSerialNumber()));
  }

  /**
   * A null installed map is reported through error and writes nothing, while a null pending map in
   * setPending is skipped without a report.
   */
  private void setInstalled(Map<String, Object> a_map) {
    if (a_map != null) super.nonNullPut(
        "deviceConfigUpdate_configSolutionInstalled",
        ColumnDefinitions.valueParam(new Option(a_map).getValue())
    ); else {
      // explicit state => error
      error("No solutionInstalled specified");
    }
  }

  @SuppressWarnings("unchecked")
  private void setPending(Map<String, Object> a_map) {
    if (a_map != null)
      super.nonNullPut(
          "deviceConfigUpdate_configSolutionPending",
          ColumnDefinitions.valueParam(new Option(a_map).getValue())
      );

  }

  private void setProvisioningTs(long a_time) {
    super.nonNullPut("deviceConfigUpdate_insertTs", a_time);
  }

  private void setStatus(IotDeviceConfigUpdateState a_state) {
    super.nonNullPut("deviceConfigUpdate_result", a_state.name());
  }

  private void setTno(IoTDeviceCommand a_command) {
    super.nonNullPut("deviceConfigUpdate_TNO", ColumnDefinitions.valueParam(a_command.getTNO()));
  }

  public Map<String, Object> getSolutionPending() {
    return super.getPointer("deviceConfigUpdate_configSolutionPending");
  }


  /**
   * Shares the result field with setStatus, so calling this replaces the pending state the
   * constructor wrote.
   */
  public void setResult(IotDeviceConfigUpdateState a_state, long a_time) {
    super.nonNullPut("deviceConfigUpdate_result", a_state.name());
    super.nonNullPut("deviceConfigUpdate_resultTs", a_time);
  }

  public IoTDeviceConfigUpdate(Map<String, Object> a_map) {
    super(a_map);
  }


  /**
   * Both arguments must be non-null, since the device and the command are dereferenced for their
   * fields.
   */
  public IoTDeviceConfigUpdate(IoTDevice a_device,IoTDeviceCommand a_commandQueued) {
    this(new HashMap<>());
    setStatus(IotDeviceConfigUpdateState.pending);
    setProvisioningTs(System.currentTimeMillis());
    setDSN(a_device);
    setInstalled(a_device.getSolutionInstalled());
    setPending(a_device.getSolutionPending());
    setTno(a_commandQueued);
  }

}
