/*
 * Copyable, serializable timer settings for one alert condition, built from an
 * IoTSectionAlertCondition.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.io.Serializable;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TimerCondition implements Serializable,Cloneable,OperatingDays {

	private static final long	serialVersionUID	= 1L;
	
	String conditionRecordId;
	
	Integer alertAfterMinutes;
	
	Integer alertReOpenAfterMinutes;
	
	private String day;
	
	private Integer alertAfterProximityCount;
	
	@Override
	public TimerCondition clone() throws CloneNotSupportedException {
		
		TimerCondition timerCondition = null;
		// Object.clone copies field references; every field is a String or Integer, both
		// immutable, so the copy can be changed independently.
		timerCondition = (TimerCondition) super.clone();

		return timerCondition;
	}
	
	public TimerCondition(IoTSectionAlertCondition iotc) {
		this.conditionRecordId=iotc.getId();
		// A missing alert period or proximity count becomes -1, while the reopen period and day
		// are copied as they are and stay null if the source is null.
		this.alertAfterMinutes = Optional.ofNullable(iotc.getAlertAfterPeriod()).orElse(-1);
		this.alertAfterProximityCount = Optional.ofNullable(iotc.getAlertAfterProximityCount()).orElse(-1);
		this.alertReOpenAfterMinutes = iotc.getAlertReOpenPeriod();
		this.day = iotc.getDay();
	}
	


}
