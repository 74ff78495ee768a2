package com.talrovik.ag.storage.api.entity.change;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.TriggerConstraintType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Extended {@link TriggerConstraintType} object to provide value changes to be set to current record
 * 
 *
 */
@JsonIgnoreProperties(value = "semaphore", ignoreUnknown = true)
public class TriggerConstraintTypeWithChange extends TriggerConstraintType {

	/**
	 * Left value change
	 */
	@JsonProperty("changeLeftValue")
	private Object changeLeftValue;

	/**
	 * Right value change
	 */
	@JsonProperty("changeRightValue")
	private Object changeRightValue;

	/**
	 * @return the changeLeftValue
	 */
	public Object getChangeLeftValue() {
		// Null until setChange is called, or until JSON supplies "changeLeftValue".
		return changeLeftValue;
	}

	/**
	 * @return the changeRightValue
	 */
	public Object getChangeRightValue() {
		return changeRightValue;
	}

	/**
	 * Set changed left side value and right side value
	 * 
	 * @param leftValueChange record left side value
	 * @param rightValueChange record right side value
	 */
	@JsonIgnore
	public void setChange(Object leftValueChange, Object rightValueChange) {
		// Both sides are always replaced together, so null for either one clears it. @JsonIgnore
		// keeps this two-argument method out of JSON binding.
		this.changeLeftValue = leftValueChange;
		this.changeRightValue = rightValueChange;
	}
}
