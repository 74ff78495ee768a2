/*
 * Abstract base for typed cell values. Each value carries the ids of its table, containing row and
 * column, an optional map of XML settings, and a pointer flag. Subclasses supply the value itself
 * together with clone, the string forms and JSON conversion. Jackson deserializes into the
 * concrete Dt subclass chosen by the value's dataType property. The copy constructor and
 * copyAllAttributesExceptValue copy only this metadata, and they share the settings map rather
 * than copying it.
 */
package com.obrolio.storage;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtRowsDebug;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtVideo;
import com.obrolio.entities.datatypes.DtWeekDay;

import java.util.HashMap;
import java.util.Map;

/**
 * With EXISTING_PROPERTY, Jackson reads the type name from the subclass's own dataType property
 * instead of adding a separate field. That property must produce exactly the names listed, for
 * example "NUMBER" for DtNumber. By default, an unlisted name makes deserialization fail.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "dataType")
@JsonSubTypes({
	@JsonSubTypes.Type(value = DtAssignment.class, name = "ASSIGNMENT"),
	@JsonSubTypes.Type(value = DtAssignmentItem.class, name = "ASSIGNMENTITEM"),
	@JsonSubTypes.Type(value = DtAudio.class, name = "AUDIO"),
	@JsonSubTypes.Type(value = DtBankDetails.class, name = "BANKDETAILS"),
	@JsonSubTypes.Type(value = DtCounter.class, name = "COUNTER"),
	@JsonSubTypes.Type(value = DtDate.class, name = "DATE"),
	@JsonSubTypes.Type(value = DtDateTime.class, name = "DATETIME"),
	@JsonSubTypes.Type(value = DtDocuments.class, name = "DOCUMENTS"),
	@JsonSubTypes.Type(value = DtEmail.class, name = "EMAIL"),
	@JsonSubTypes.Type(value = DtEnum.class, name = "ENUM"),
	@JsonSubTypes.Type(value = DtFrequency.class, name = "FREQUENCY"),
	@JsonSubTypes.Type(value = DtGps.class, name = "GPS"),
	@JsonSubTypes.Type(value = DtIBeacon.class, name = "IBEACON"),
	@JsonSubTypes.Type(value = DtLookup.class, name = "LOOKUP"),
	@JsonSubTypes.Type(value = DtMedia.class, name = "MEDIA"),
	@JsonSubTypes.Type(value = DtNumber.class, name = "NUMBER"),
	@JsonSubTypes.Type(value = DtPhoneNumbers.class, name = "PHONENUMBERS"),
	@JsonSubTypes.Type(value = DtPictures.class, name = "PICTURES"),
	@JsonSubTypes.Type(value = DtPointer.class, name = "POINTER"),
	@JsonSubTypes.Type(value = DtRow.class, name = "ROW"),
	@JsonSubTypes.Type(value = DtRows.class, name = "ROWS"),
	@JsonSubTypes.Type(value = DtRowsColumn.class, name = "ROWSCOLUMN"),
	@JsonSubTypes.Type(value = DtRowsDebug.class, name = "ROWSDEBUG"),
	@JsonSubTypes.Type(value = DtSignatures.class, name = "SIGNATURES"),
	@JsonSubTypes.Type(value = DtStatus.class, name = "STATUS"),
	@JsonSubTypes.Type(value = DtText.class, name = "TEXT"),
	@JsonSubTypes.Type(value = DtTime.class, name = "TIME"),
	@JsonSubTypes.Type(value = DtVideo.class, name = "VIDEO"),
	@JsonSubTypes.Type(value = DtWeekDay.class, name = "WEEKDAY"),
})

public abstract class GnValue {
	private static final String TAG = GnValue.class.getName();
	private String table_Id;
	private String containingRow_Id;
	private String column_Id;
	// Stays null until addXmlSetting, setXmlSettings or a copy supplies a map. getXmlSetting
	// requires a map to be present.
	Map<String, String> xmlSettings;
	boolean isGetPointerValue = false;
	
	abstract public DataType getDataType();

	
	protected GnValue() {
		
	}
	
	// Only metadata is copied, and xmlSettings is the same map instance. A later addXmlSetting on
	// either object is therefore visible through both.
	protected GnValue(GnValue value) {
		
		this.column_Id = value.getColumn_Id();
		this.table_Id = value.getTable_Id();
		this.containingRow_Id = value.getContainingRow_Id();   
		this.xmlSettings = value.getXmlSettings();
		this.isGetPointerValue = value.isGetPointerValue();
	}
	
	public abstract GnValue clone(); 

	// Creates the map on the first put. A repeated key overwrites the earlier value.
	public void addXmlSetting(String key, String value) {
		if (xmlSettings == null) {
			xmlSettings = new HashMap<String, String>();
		}
		xmlSettings.put(key, value);
	}
	
	// Applies the same metadata copy as the copy constructor to an existing object, leaving the
	// subclass's value untouched. The settings map is shared in the same way.
	public void copyAllAttributesExceptValue(GnValue param) {
		this.column_Id = param.getColumn_Id();
		this.table_Id = param.getTable_Id();
		this.containingRow_Id = param.getContainingRow_Id();   
		this.xmlSettings = param.getXmlSettings();
		this.isGetPointerValue = param.isGetPointerValue();
	}

	public String getColumn_Id() {
		return column_Id;
	}

	public String getContainingRow_Id() {
		return containingRow_Id;
	}

	public String getTable_Id() {
		return table_Id;
	}

	// A wrong type throws ClassCastException, and a null aClass throws NullPointerException. Both
	// are caught, so the result is null. For example, getValue(DtText.class) on a DtNumber returns
	// null.
	public <T> T getValue(Class<T> aClass) {
		try {
			return aClass.cast(this);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public abstract String uniqueToString();
	
	/** 
	 * Returns the printable form of this value. Rows are only printed when the display
	 * options allow it, since printing them takes a lot of time.
	 * 
	 * @param rdo row display options
	 * @return the printable form, or "NULL"
	 */
	public String toString(RowDisplayOptions rdo) {
		// rdo is read only for DtRows values, so other types accept a null rdo. A null from a
		// subclass's toString() becomes "NULL".
		String result;
		// With rows hidden only DtRows returns this text; other value types print their own
		// text.
		if (this instanceof DtRows && !rdo.isShowRows()) {
			result = "Rows will not be printed due to speed issue it steals time in processing.";
		} else if (this instanceof DtRows) {
			// This branch is reached only when isShowRows is true. The rows are wrapped in a
			// DtRowsDebug, printed with the given options, and passed that true flag.
			DtRowsDebug ardo = new DtRowsDebug();
			ardo.setDebugRows(getValue(DtRows.class), rdo);
			result = ardo.toString(rdo.isShowRows());
		} else {
			result = toString();
		}
		return (result == null ? "NULL" : result);
	}
	
	public abstract String toString();

	/**
	 * Convert value to its own json string representation
	 */
	public abstract String dtToJsonString() throws JsonProcessingException;

	/**
	 * Return new instance of GnValue populated from json
	 *
	 * @param string
	 */
	public abstract GnValue dtFromJsonString(String string) throws JsonProcessingException;
	
	public String getXmlSetting(String resource) {
		return xmlSettings.get(resource);
	}

	public Map<String, String> getXmlSettings () {
		return xmlSettings;
	}

	public void setColumn_Id(String column_Id) {
		this.column_Id = column_Id;
	}


	public void setContainingRow_Id(String containingRow_Id) {
		this.containingRow_Id = containingRow_Id;
	}

	public void setTable_Id(String table_Id) {
		this.table_Id = table_Id;
	}

	public void setXmlSettings(Map<String, String> xmlSettings) {
		this.xmlSettings = xmlSettings;
	}

	public boolean isGetPointerValue() {
		return isGetPointerValue;
	}

	public void setIsGetPointerValue(boolean isGetPointerValue) {
		this.isGetPointerValue = isGetPointerValue;
	}
}
