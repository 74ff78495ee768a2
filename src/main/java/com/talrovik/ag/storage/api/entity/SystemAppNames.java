/*
 * Constant names of system applications, each value spelled exactly like its field. The class
 * holds no state or methods and serves only as a shared list of these strings.
 */
package com.talrovik.ag.storage.api.entity;

public class SystemAppNames {

	public static final String ObrolioCalendar = "ObrolioCalendar";
	public static final String ObrolioAgent = "ObrolioAgent";
	public static final String MailSender = "MailSender";
	public static final String CompanyCalendar = "CompanyCalendar";
	public static final String Alerts = "Alerts";
	public static final String Dashboards = "Dashboards";
	public static final String IIoT = "IIoT";
	public static final String IIoTDevicesMngTool = "IIoTDevicesMngTool";
    public static final String CustomerSupport = "CustomerSupport";
}
