package com.talrovik.inviu.ag.service.iiot;

/**
 * Timestamps are primitive longs, so an absent time cannot be represented as null.
 */
public interface DeviceTestResults {

  /**
   * 
   * @return  deviceId of device in test
   */
  String getDeviceId();

  String getMassProdBatch();

  /**
   * 
   * @return Device Serial Number 
   */
  String getDeviceSerial();
  
  /**
   * 
   * @return server Timestamp of test done in Jig device
   */
  long getServerTimeStamp();
  
  /**
   * 
   * @return jigTimestamp of test done in Jig device
   */
  long getJigTimeStamp();
  
  String getSource();

  /**
   * 
   * @return eid of gsm chip in test
   */
  String getEid();

  /**
   * 
   * @return iccid of sim card in test
   */
  String getIccid();

  /**
   * 
   * @return imei of gsm adapter in test
   */
  String getImei();

  /**
   * 
   * @return pcbType of device in test
   */
  String getPcbType();

  /**
   * 
   * @return simProviderName of sim card in test
   */
  String getSimProviderName();
  
  
  
}
