/*
 * Parses one validation action into an order number, a name, an id, a message and a key/value
 * attribute map, which TextValidator reads. deserializeDefinition takes the action name and a
 * bracketed list such as [name:x],[minLength=3],[message=err] and fills the fields, which the
 * getters and setters then expose. A list whose elements contain stray bracket separators is
 * marked invalid, which makes the validator fail at once.
 */
package com.obrolio.validation.impl;

import logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ValidationDefinition {

	private int orderNo;
	private String name;
	private String id;
	private String validationErrorMsg;
	private Map<String, String> attributes;
	private boolean isEnabled = true;
	private boolean isValidDefinition = true;


	/**
	 * Strips one leading '[' and one trailing ']' in place, so only the first and last split
	 * elements change; requires a non-empty builder.
	 */
	private String removeBrackets(StringBuilder definition) {
		if (definition.charAt(0) == '[') {
			definition = definition.deleteCharAt(0);
		}
		if (definition.charAt(definition.length() - 1) == ']') {
			definition = definition.deleteCharAt(definition.length() - 1);
		}
		return definition.toString();
	}

	private static final String TAG = ValidationDefinition.class.getName();

	/**
	 * The names gn:act_validate and gn:act_validateQuestionnaire give order 0. Otherwise the
	 * suffix is parsed, so gn:act_validate3 gives 3, and an unparsable suffix is logged. Returns
	 * true only when a name element was found.
	 */
	public boolean deserializeDefinition(String name, String attributes) {
		if (!name.equals("gn:act_validate") && !name.equals("gn:act_validateQuestionnaire")) {
			try {
				this.orderNo = Integer.parseInt(name.replace("gn:act_validate", ""));
			} catch (Exception e) {
				Logger.log(Logger.LogCategory.EXCEPTION, TAG, "Invalid validation definition name: " + name);
				e.printStackTrace();
			}
		} else {
			this.orderNo = 0;
		}

		// Splits on "],[" between elements; a leftover "]," or ",[" inside an element means the
		// list is malformed, so the definition is marked invalid and parsing stops.
		ArrayList<String> elements = new ArrayList<String>(Arrays.asList(attributes.split("\\],\\[")));
		String chars[] = {"],", ",["};
		for (String element : elements) {
			if (element.contains(chars[0]) || element.contains(chars[1])) {
				this.isValidDefinition = false;
				return false;
			}
			if (this.attributes == null) {
				this.attributes = new HashMap<String, String>();
			}
			StringBuilder sb = new StringBuilder(element);
			// The name step has no continue, so the element also reaches the key=value step, which
			// stores nothing unless the name contains '='.
			if (element.contains("[name:")) {
				element = removeBrackets(sb);
				String[] subatt = element.split(":", 2);
				this.name = subatt[1];
			}
			if (element.contains("message=")) {
				element = removeBrackets(sb);
				String[] subatt = element.split("=", 2);
				this.validationErrorMsg = subatt[1];
				continue;
			}
			if (element.contains("id=")) {
				element = removeBrackets(sb);
				String[] subatt = element.split("=", 2);
				this.id = subatt[1];
				continue;
			}
			element = removeBrackets(sb);
			String[] subatt = element.split("=", 2);
			// Elements without '=' are dropped, and limit 2 keeps later '=' in the value, so
			// pattern=a=b stores a=b.
			if (subatt.length == 2) {
				this.attributes.put(subatt[0], subatt[1]);
			}
		}
		return this.name != null;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getOrderNo() {
		return orderNo;
	}

	public String getValidationErrorMsg() {
		return validationErrorMsg;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public boolean isValidDefinition() {
		return isValidDefinition;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrderNo(int orderNo) {
		this.orderNo = orderNo;
	}

	public void setValidDefinition(boolean isValidDefinition) {
		this.isValidDefinition = isValidDefinition;
	}

	public void setValidationErrorMsg(String validationErrorMsg) {
		this.validationErrorMsg = validationErrorMsg;
	}

}
