/*
 * Groups an item with its section, facility, operating times, alert conditions and overrides;
 * Lombok generates accessors and an all-args constructor.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class IoTBusinessItem {

  IoTItem item;

  IoTSection section;

  IoTFacility facility;

  List<IoTFacilityOperatingTimes> operatingTimes;

  List<IoTSectionAlertCondition> alertConditions;

  List<IoTSectionAlertConditionOverride> alertConditionOverrides;


}
