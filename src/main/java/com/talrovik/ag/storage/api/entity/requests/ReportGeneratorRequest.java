package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * ReportGeneratorRequest class
 * 
 *
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ReportGeneratorRequest extends ModificationRequest {

	/**
	 * SUB_TYPE
	 */
	public static final String SUB_TYPE = "reportGenerator";

	/**
	 * PARAM_REPORT_ID
	 */
	public static final String PARAM_REPORT_ID = "reportId";

	/**
	 * PARAM_PARAM
	 */
	public static final String PARAM_PARAM = "params";

	@JsonProperty(value = PARAM_REPORT_ID)
	private String reportId;

	/**
	 * A single string, not a map. The JSON key is "params", while the constant is named
	 * PARAM_PARAM.
	 */
	@JsonProperty(value = PARAM_PARAM)
	private String params;

	/**
	 * ReportGeneratorRequest
	 * 
	 * @param reportId
	 * @param params
	 * @param user
	 * @param device
	 * @param timeCheating
	 */
	public ReportGeneratorRequest(String reportId, String params, AgUser user, String device, boolean timeCheating) {
		super(user, device, timeCheating);
		// Both values are stored as given. Nulls are allowed and are omitted from the JSON by
		// NON_NULL.
		this.reportId = reportId;
		this.params = params;
	}

	/**
	 * @return the params
	 */
	public String getParams() {
		return params;
	}

	/**
	 * @return the reportId
	 */
	public String getReportId() {
		return reportId;
	}

	@Override
	public String getSubType() {
		return SUB_TYPE;
	}

	/**
	 * @param params the params to set
	 */
	public void setParams(String params) {
		this.params = params;
	}

	/**
	 * @param reportId the reportId to set
	 */
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	/**
	 * Method for creating and passing of empty ReportGeneratorRequest
	 */
	private ReportGeneratorRequest() {
		// The blank AgUser avoids a null user in the parent constructor, and JSON values then
		// replace the defaults.
		super(new AgUser(), null, false);
	}

}
