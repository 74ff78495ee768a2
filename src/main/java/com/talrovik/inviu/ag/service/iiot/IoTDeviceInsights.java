/*
 * Reads a device's insights row: DSN and GSN, company, comments, ancillary data, block request,
 * last error, protocol versions and a TNO counter. The nested edit subclass adds the writers,
 * including recording still-alive readings. The base class offers the reads plus incrementTNO, the
 * one write it holds itself.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.talrovik.inviu.ag.service.iiot.model.StillAliveSensor;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import app.columns.ColumnDefinitions;
import payload.PayloadResponseContext;

public class IoTDeviceInsights extends DataRecord {

  static public class IoTDeviceInsightsEdit extends IoTDeviceInsights implements StillAliveAware {

    public IoTDeviceInsightsEdit(Map<String, Object> a_map) {
      super(a_map);
    }

    public void clearBlockRequest() {
      getRow().remove("deviceInsights_blockInformation");
    }

    public void clearErrorCode() {
      getRow().remove("deviceInsights_error");
    }

    /**
     * Takes the still-alive record's creation time and its battery level, which may be null.
     */
    @Override
    public void record(StillAliveSensor a_stillAlive) {
      setLastStillAlive(a_stillAlive.getRecordCreationTimestamp());
      setLastStillAliveBattery(
          Optional.ofNullable(a_stillAlive.getBatteryLevel()).orElse(null)
      );
    }

    public void setAncillary(Map<String, Object> a_map) {
      super.nonNullPut("deviceInsights_ancillary", a_map);
    }

    public void setBlockRequest(String a_blockRequest) {
      super.nonNullPut("deviceInsights_blockInformation", a_blockRequest);
    }

    public void setComments(String a_comments) {
      super.nonNullPut("deviceInsights_comments", a_comments);
    }

    public void setCompany(String a_company) {
      super.nonNullPut("deviceInsights_company", a_company);
    }

    /**
     * Null or empty serials are ignored, so an existing DSN is never cleared here; the value is
     * wrapped by ColumnDefinitions.valueParam before storing, and getDSN later reads the string
     * from the stored map's "value" entry.
     */
    public void setDSN(String a_dsn) {
      if (StringUtils.isEmpty(a_dsn)) return;
      Map valueParam = ColumnDefinitions.valueParam(a_dsn);
      getRow().put("DSN", valueParam);
    }

    /**
     * A null context removes the stored error rather than leaving the old one, so getError then
     * returns null.
     */
    public void setError(PayloadResponseContext a_error) {
      if (a_error!=null) super.nonNullPut("deviceInsights_error", a_error.name());
      else clearErrorCode();
    }

    public void setGSN(String a_gsn) {
      if (StringUtils.isEmpty(a_gsn)) return;
      Map valueParam = ColumnDefinitions.valueParam(a_gsn);
      getRow().put("GSN", valueParam);
    }

    public void setLastStillAlive(long l) {
      super.nonNullPut("deviceInsights_lastStillAlive", l);
    }

    public void setLastStillAliveBattery(Object l) {
      super.nonNullPut("deviceInsights_lastStillAliveBattery", l);
    }

  }

  public IoTDeviceInsights(Map<String, Object> a_map) {
    super(a_map);
  }


  public Map<String, Object> getAncillary() {
    return super.getAsMap("deviceInsights_ancillary");
  }

  public String getBlockRequest() {
    return (String) getRow().get("deviceInsights_blockInformation");
  }

  public String getComments() {
    return getAsString("deviceInsights_comments");
  }

  public String getCompany() {
    return getAsString("deviceInsights_company");
  }


  public String getDSN() {
    return (String) super.getAsMap("DSN").get("value");
  }

  /**
   * The stored text is parsed back with valueOf, so a name that is not a PayloadResponseContext
   * constant throws IllegalArgumentException.
   */
  public PayloadResponseContext getError() {
    String result = getNullableString("deviceInsights_error");
    if (result == null) return null;
    return PayloadResponseContext.valueOf(result);
  }

  public String getGSN() {
    return (String) super.getAsMap("GSN").get("value");
  }

  public Integer getProtocolVersionInbound() {
    return super.getAsInteger("deviceInsights_protocolVersionInbound");
  }

  public Integer getProtocolVersionOutbound() {
    // Any exception while reading gives 0 rather than propagating, unlike the inbound reader.
    try {
    return super.getAsInteger("deviceInsights_protocolVersionOutbound");
    } catch (Exception e) {
      return 0;
    }
  }

  public Long getTNO() {
    return getAsLong("deviceInsights_TNO");
  }

  /**
   * Treats a missing value or a read failure as 0 and stores the next number: a stored 41 becomes
   * 42, and a row with no TNO gets 1. The new value is written as a Long before it is returned.
   */
  public Long incrementTNO() {
    Long current;
    try {
      current = getTNO();
    } catch (Exception e) {
      current = null;
    }
    current = Optional.ofNullable(current).orElse(0L) + 1;
    getRow().put("deviceInsights_TNO", current);
    return current;
  }


  public void setProtocolVersionInbound(Integer a_version) {
    super.nonNullPut("deviceInsights_protocolVersionInbound", a_version);
  }

  public void setProtocolVersionOutbound(Integer a_version) {
    super.nonNullPut("deviceInsights_protocolVersionOutbound", a_version);
  }


}
