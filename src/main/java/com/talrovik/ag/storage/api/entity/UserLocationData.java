package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Data object contain user home and work location
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLocationData implements Cloneable, Serializable {

	/**
	 * Changing the fields without changing this value lets older serialized forms load, with any
	 * missing fields left null.
	 */
	private static final long serialVersionUID = 1L;

	private UserLocation homeLocation;
	
	private UserLocation workLocation;
	
	/**
	 * Stored on its own and defaults to false. Nothing here checks it against the two locations,
	 * and either location may be null.
	 */
	private boolean residesInDifferentLocationToWork;
	
	/**
	 * @return the homeLocation
	 */
	public UserLocation getHomeLocation() {
		return homeLocation;
	}
	
	/**
	 * @return the workLocation
	 */
	public UserLocation getWorkLocation() {
		return workLocation;
	}
	
	/**
	 * @return the residesInDifferentLocationToWork
	 */
	public boolean isResidesInDifferentLocationToWork() {
		return residesInDifferentLocationToWork;
	}
	
	/**
	 * @param homeLocation the homeLocation to set
	 */
	public void setHomeLocation(UserLocation homeLocation) {
		this.homeLocation = homeLocation;
	}
	
	/**
	 * @param residesInDifferentLocationToWork the residesInDifferentLocationToWork to set
	 */
	public void setResidesInDifferentLocationToWork(boolean residesInDifferentLocationToWork) {
		this.residesInDifferentLocationToWork = residesInDifferentLocationToWork;
	}
	
	/**
	 * @param workLocation the workLocation to set
	 */
	public void setWorkLocation(UserLocation workLocation) {
		this.workLocation = workLocation;
	}
}
