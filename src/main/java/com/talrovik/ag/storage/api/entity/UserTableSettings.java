package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * User Table specific Settings
 * 
 */
public class UserTableSettings extends DbDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer maxRowsLimit;

	/**
	 * @return the maxRowsLimit
	 */
	public Integer getMaxRowsLimit() {
		return maxRowsLimit;
	}

	/**
	 * Method for evaluation if object contain some data
	 *
	 * @return true if object contains no data
	 */
	@JsonIgnore
	public boolean isEmpty() {
		// Only the row limit counts as data. @JsonIgnore keeps Jackson from writing this getter
		// out as an "empty" property.
		return maxRowsLimit == null;
	}

	/**
	 * @param maxRowsLimit the maxRowsLimit to set
	 */
	public void setMaxRowsLimit(Integer maxRowsLimit) {
		this.maxRowsLimit = maxRowsLimit;
	}

}
