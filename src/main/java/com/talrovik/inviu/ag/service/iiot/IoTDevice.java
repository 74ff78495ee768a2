/*
 * Wraps a device row map, reading and writing its fields under fixed column keys as the DeviceInfo
 * implementation. The solution setters keep devices_configUpdateStatus in step with the solution
 * entries: a pending solution sets the status to pending, and an applied installation also clears
 * the pending entry. IoTDeviceEdit builds a fresh device for a serial number, attaching a company
 * when a user is given. toCustomerDevice hands this device to a new IoTDeviceCustomer.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.talrovik.inviu.ag.service.iiot.config.Solution;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.columns.ColumnDefinitions;
import device.DeviceInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IoTDevice extends DataRecord implements DeviceInfo {

  private static final long serialVersionUID = 1L;

  public IoTDevice() {
    super(new HashMap<>());
  }

  public IoTDevice(String deviceSerialNumber) {
    // Delegates to the map constructor with a fresh HashMap, then stores the serial under tDSN.
    this(new HashMap<>());
    setSerialNumber(deviceSerialNumber);
  }

  public IoTDevice(Map<String, Object> row) {
    super(row);
  }

  public String getAes128Key() {
    return super.getAsString("devices_aes128Key");
  }

  public String getComments() {
    return Objects.toString(getRow().get("devices_comments"));
  }

  public Map<String, Object> getCompany() {
    return getAsMap("devices_company");
  }

  public String getConfigUpdateStatus() {
    return Objects.toString(getRow().get("devices_configUpdateStatus"));
  }

  public String getProcessorId() {
    return super.getAsString("devices_processorId");
  }

  @Override
  public String getSerialNumber() {
    // The serial lives under tDSN, unlike the DSN key used by the feature and command records; a
    // missing entry yields the text "null".
    return Objects.toString(getRow().get("tDSN"));
  }

  public Map<String, Object> getSolutionInstalled() {
    return super.getPointer("devices_configSolutionInstalled");
  }

  public Map<String, Object> getSolutionPending() {
    return super.getPointer("devices_configSolutionPending");
  }

  public Long getSolutionPendingDate() {
    return getAsLong("devices_solutionPendingDate");
  }

  @Override
  public String getStatus() {
    return super.getNullableString("devices_status");
  }

  public void setCompany(IoTMainUser mainUser) {
    List<Map<String, Object>> emailList = mainUser.getEmailList();
    // The company value pairs the user's id with the user's email list through
    // ColumnDefinitions.idValueParam and replaces any earlier company.
    Map<String, Object> param = ColumnDefinitions.idValueParam(mainUser.getId(), emailList);
    getRow().put("devices_company", param);
  }

  public void setFirmwareVersion(String firmwareVersion) {
    super.nonNullPut("devices_fwVersion", firmwareVersion);
  }

  /**
   * The installed entry and the status are always overwritten, but the pending solution is removed
   * only for the applied state; state must not be null because its name() is stored.
   */
  public void setInstalledConfiguration(Map<String, Object> configuration, IotDeviceConfigUpdateState state) {
    getRow().put("devices_configSolutionInstalled", configuration);
    if (IotDeviceConfigUpdateState.applied.equals(state)) {
      super.nullablePut("devices_configSolutionPending", null);
    }
    getRow().put("devices_configUpdateStatus", state.name());
  }

  public void setInstalledSolution(Solution solution) {
    // Stores the solution as an id/description pair and marks it applied, which also clears any
    // pending solution.
    setInstalledConfiguration(ColumnDefinitions.idValueParam(solution.getId(), solution.getDescription()), IotDeviceConfigUpdateState.applied);
  }

  /**
   * Leaves the installed solution untouched; only the pending entry and the status change.
   */
  public void setPendingConfiguration(Solution solution) {
    getRow().put("devices_configSolutionPending", ColumnDefinitions.idValueParam(solution.getId(), solution.getDescription()));
    getRow().put("devices_configUpdateStatus", IotDeviceConfigUpdateState.pending.name());
  }

  public void setProcessorId(String processorId) {
    super.nonNullPut("devices_processorId", processorId);
  }

  public void setSerialNumber(String deviceSerialNumber) {
    getRow().put("tDSN", deviceSerialNumber);
  }

  public void setSolutionInstalledDate(Long solutionInstalledDate) {
    super.nonNullPut("devices_solutionInstalledDate", solutionInstalledDate);
  }

  public void setSolutionPendingDate(Long solutionPendingDate) {
    super.nonNullPut("devices_solutionPendingDate", solutionPendingDate);
  }

  public void setStatus(IotDeviceState status) {
    super.setAsEnum("devices_status", status);
  }

  public IoTDeviceCustomer toCustomerDevice() {
    // Builds the customer record on an empty map and passes this device to its accept method.
    IoTDeviceCustomer ioTDeviceCustomer = new IoTDeviceCustomer(new HashMap<>());
    ioTDeviceCustomer.accept(this);
    return ioTDeviceCustomer;

  }

  public static class IoTDeviceEdit extends IoTDevice {

    public IoTDeviceEdit(String deviceSerialNumber, IoTMainUser user) {
      super(deviceSerialNumber);
      // Repeats the tDSN write already done by super(deviceSerialNumber); the company is set only
      // when user is non-null.
      setSerialNumber(deviceSerialNumber);
      if (user != null) {
        setCompany(user);
      }
      // The processor id is seeded with the current time in milliseconds as a decimal string.
      super.setProcessorId(Long.toString(System.currentTimeMillis()));
    }

  }
}
