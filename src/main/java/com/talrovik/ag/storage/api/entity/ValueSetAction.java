package com.talrovik.ag.storage.api.entity;

/**
 * Action defining value to be set for given property
 * 
 *
 */
public class ValueSetAction extends DbDocument {

	private String targetProperty;

	/**
	 * Held as plain text. Nothing in this class parses or checks it, and the setter's parameter
	 * name "value" fills this field.
	 */
	private String valueExpression;

	/**
	 * @return the property
	 */
	public String getTargetProperty() {
		return targetProperty;
	}

	/**
	 * @return the valueExpression
	 */
	public String getValueExpression() {
		return valueExpression;
	}

	/**
	 * @param property the property to set
	 */
	public void setTargetProperty(String property) {
		this.targetProperty = property;
	}

	/**
	 * @param value the valueExpression to set
	 */
	public void setValueExpression(String value) {
		this.valueExpression = value;
	}

}
