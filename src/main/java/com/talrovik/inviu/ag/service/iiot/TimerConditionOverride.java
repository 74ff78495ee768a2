/*
 * Timer condition built from a section alert condition override, keeping the override's start and
 * stop times and record id on top of the inherited timer settings. Missing period or proximity
 * counts become -1 on the way into the parent constructor.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class TimerConditionOverride extends TimerCondition implements OperatingTimes {
  private static final long serialVersionUID = 1L;
  private Long startTime;
  private Long stopTime;
  private String conditionOverrideRecordId;

  public TimerConditionOverride() {

  }

  @Override
  @JsonIgnore
  public Integer getAlertReOpenAfterMinutes() {
    // Overrides do not support a re-open delay. The JsonIgnore keeps Jackson from calling this
    // getter during serialization, which would otherwise throw.
    throw new UnsupportedOperationException();
  }

  public TimerConditionOverride(IoTSectionAlertConditionOverride data) {
    // A null alert period or proximity count is replaced with -1 before reaching TimerCondition,
    // and the third argument is fixed at 0.
    super(data.getDayId(), Optional.ofNullable(data.getAlertAfterPeriod()).orElse(-1), 0, data.getDay(), Optional.ofNullable(data.getAlertAfterProximityCount()).orElse(-1));
    this.startTime = data.getStartTime();
    this.stopTime = data.getStopTime();
    this.conditionOverrideRecordId = data.getId();
  }

  @Override
  public TimerConditionOverride clone() throws CloneNotSupportedException {
    // Narrows the return type of the inherited clone so callers need no cast.
    return (TimerConditionOverride) super.clone();
  }
}
