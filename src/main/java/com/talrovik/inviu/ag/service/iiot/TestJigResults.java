/*
 * Test-jig result record for one device, built from a flat string map of message fields plus a
 * server timestamp supplied by the caller. Fields are read by the key constants, and absent keys
 * leave their field null.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TestJigResults implements DeviceTestResults{

    //mandatory
    @NotNull()
    String deviceSerial;
    @NotNull()
    String deviceId;
    
    //optional
    String pcbType;
    String massProdBatch;
    
    @NotNull
    long jigTimeStamp;
    @JsonIgnore
    long serverTimeStamp;
    String imei;
    String iccid;
    String simProviderName;
    String eid;
    
    public static final String DEVICE_ID="deviceId",DEVICE_SERIAL="deviceSerial",
    		PCB_TYPE="pcbType",MASS_PROD_BATCH="massProdBatch",
    		IMEI="imei",EID="eid",DSN="dsn",ICCID="iccid",SIM_PROVIDER_NAME="simProviderName",
    		FILE = "file",JIG_TIME_STAMP="jigTimeStamp";

	public static TestJigResults from(Map<String, String> message,Long serverTimeStamp) {

		// Arguments must follow field declaration order, which the generated all-args constructor
		// uses. A missing jigTimeStamp fails on toString, a non-numeric one throws
		// NumberFormatException, and a null serverTimeStamp fails when unboxed to long.
		return new TestJigResults(message.get(DEVICE_SERIAL),
				message.get(DEVICE_ID), 
				message.get(PCB_TYPE),
				message.get(MASS_PROD_BATCH),
				Long.parseLong(message.get(JIG_TIME_STAMP).toString()),
				serverTimeStamp,
				message.get(IMEI),
				message.get(ICCID),
				message.get(SIM_PROVIDER_NAME),
				message.get(EID));
	}

    @JsonIgnore
	public String getSource() {
		return "testJig";
	}
	
}
