/*
 * Plain holder for an application's packaging settings: APK flag, app icon bytes and name, density
 * override, minimum launcher version, resource application and flavour, and version. Each field
 * has a matching getter and setter with no logic.
 */
package com.talrovik.ag.storage.couch.service.generation;

public class ApplicationDescription {

	/**
	 * Stored as a nullable Boolean and null until setApk is called.
	 */
	private Boolean apk;

	/**
	 * The setter stores and the getter returns the same array instance, so changes by either side
	 * are shared.
	 */
	private byte[] appIconContent;

	private String appIconName;

	private String manualDensityOverride;

	private String minLauncherVersion;

	private String resourceApplication;

	private String resourceFlavour;

	private String version;

	public byte[] getAppIconContent() {
		return appIconContent;
	}

	public String getAppIconName() {
		return appIconName;
	}

	public String getManualDensityOverride() {
		return manualDensityOverride;
	}

	public String getMinLauncherVersion() {
		return minLauncherVersion;
	}

	public String getResourceApplication() {
		return resourceApplication;
	}

	public String getResourceFlavour() {
		return resourceFlavour;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * @return the apk
	 */
	public boolean isApk() {
		// Unboxes the field, so calling this before setApk, or after setApk(null), throws
		// NullPointerException.
		return apk;
	}

	/**
	 * @param apk
	 *            the apk to set
	 */
	public void setApk(Boolean apk) {
		this.apk = apk;
	}

	public void setAppIconContent(byte[] appIconContent) {
		this.appIconContent = appIconContent;
	}

	public void setAppIconName(String appIconName) {
		this.appIconName = appIconName;
	}

	public void setManualDensityOverride(String manualDensityOverride) {
		this.manualDensityOverride = manualDensityOverride;
	}

	public void setMinLauncherVersion(String minLauncherVersion) {
		this.minLauncherVersion = minLauncherVersion;
	}

	public void setResourceApplication(String resourceApplication) {
		this.resourceApplication = resourceApplication;
	}

	public void setResourceFlavour(String resourceFlavour) {
		this.resourceFlavour = resourceFlavour;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
