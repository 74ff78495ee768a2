/*
 * Converts GnValue objects between the DataType kinds of the entity model and delivers values,
 * converted or not, to widgets, stored variables or drawable files. convertTo is a two-level
 * switch: the outer level picks the target type and the inner level the source's type. Pairs it
 * does not handle come back as the unchanged source, and a few parse or lookup failures come back
 * as null. canConvert is a separate predicate with its own list of accepted pairs, which callers
 * can check before converting. setValueToTarget and updateCollectionTarget first reduce a DtRows
 * value to what the target can hold, then pass it to the widget's setData or updateData or to a
 * variable found through StorageHandler; setDrawableToTarget writes a picture value to a bitmap
 * file. The only shared state is the static log tag.
 */
package com.obrolio.storage;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.action.ExpressionEvaluator;
import app.diagnostics.DateFormatter;
import app.diagnostics.NumberUtils;
import app.diagnostics.XmlDocuments;
import logging.Logger;
import logging.Logger.LogCategory;
import app.replication.ReplicatorJsonUtils;
import app.resources.ResourceManager;
import app.resources.ResourceUtils;

import com.talrovik.ag.storage.api.entity.NamedFilterInputStream;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnExpandableListView;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.configuration.GnCollectionWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract only as a holder of static members: every field and method here is static, so no
 * instance is ever needed or used.
 */
public abstract class ValueConverter {
	/**
	 * Tag passed to every Logger.log call in this class. It is public and not final, so
	 * reassigning it changes the tag of all later log entries from these methods.
	 */
	public static String logTag = "com.obrolio.storage.f";
	
    /**
     * Passes a null column_id. That argument is read only by the ASSIGNMENT-from-ROWS branch, so
     * through this entry point that branch looks up each row with a null key.
     */
    public static GnValue convert(DataType to, GnValue gnVal) {
    	return convertTo(to, gnVal, null);
    }
    
    /**
     * The result depends on the case: null for null input; the same instance when the types
     * already match; a new value for a handled pair; the untouched source for an unhandled pair;
     * and null when a POINTER or LOOKUP parse fails, GPS text is malformed, or AUDIO is taken from
     * an empty table. Callers must therefore check the returned type and not assume it equals to.
     */
    public static GnValue convertTo(DataType to, GnValue gnVal, String column_id) {
    	
    	if(gnVal == null)return null;
    	
    	// Returns the caller's own object, not a clone, so later changes to the result also change
    	// the source. There is no null check on getDataType here, unlike in canConvert.
    	if(gnVal.getDataType().equals(to)) {
    		return gnVal;
    	}
    	
        switch (to) {
            case STATUS:
                switch(gnVal.getDataType()) {
                    case TEXT:
                        // Boolean.parseBoolean yields true only for "true" in any letter case;
                        // every other text, such as "yes" or "1", becomes a false status.
                        return new DtStatus(
                            Boolean.parseBoolean(gnVal.getValue(DtText.class).getText()));
                    default:
                        return gnVal;
                }
            case COUNTER:
                switch (gnVal.getDataType()){
                    case NUMBER:
                        // longValue drops any fraction, so a number 12.9 becomes counter 12.
                        long counterNum = gnVal.getValue(DtNumber.class).getNumber().longValue();
                        return new DtCounter(counterNum);
                    case DATE:
                        // Date, time and datetime values are copied as their raw long, with no
                        // formatting or conversion.
                        long dateCounter = gnVal.getValue(DtDate.class).getDate();
                        return new DtCounter(dateCounter);
                    case TIME:
                        long timeCounter = gnVal.getValue(DtTime.class).getTime();
                        return new DtCounter(timeCounter);
                    case DATETIME:
                        long dateTimeCounter = gnVal.getValue(DtDateTime.class).getDateTime();
                        return new DtCounter(dateTimeCounter);
                    case TEXT:
                        // Only text that NumberUtils.isDecimal accepts is parsed, with
                        // Long.valueOf. Any other text is returned unchanged and still typed TEXT.
                        if (gnVal instanceof DtText && NumberUtils.isDecimal(((DtText)gnVal).getText())) {
                            long text2Counter = Long.valueOf(
                                    gnVal.getValue(DtText.class).getText());
                            return new DtCounter(text2Counter);
                        }
                        return gnVal;
                    default:
                        return gnVal;
                }
            case NUMBER:
                switch(gnVal.getDataType()){
	                case COUNTER:
	                    Long counterNum = gnVal.getValue(DtCounter.class).getLongNumber();
	                    return new DtNumber(counterNum);
	                case DATE:
	                    Long dateNum = gnVal.getValue(DtDate.class).getDate();
	                    return new DtNumber(dateNum);
	                case TIME:
	                    Long timeNum = gnVal.getValue(DtTime.class).getTime();
	                    return new DtNumber(timeNum);
	            	case DATETIME:
	                    Long dateTimeNum = gnVal.getValue(DtDateTime.class).getDateTime();
	                    return new DtNumber(dateTimeNum);
	                case TEXT:
	                    if (gnVal instanceof DtText && NumberUtils.isDecimal(((DtText)gnVal).getText())) {
		                    // Double.valueOf keeps the fraction, so "3.5" becomes 3.5, unlike the
		                    // COUNTER branch, which reads text as a long.
		                    double text2Num = Double.valueOf(
		                    		gnVal.getValue(DtText.class).getText());
		                    return new DtNumber(text2Num);
	                    }
	                    return gnVal;
	            	case POINTER:
	            		// The instanceof test guards the cast inside getValue. An object that
	            		// reports POINTER but is not a DtPointer is returned unchanged.
	            		if(gnVal instanceof DtPointer) {
	            			try {
	            				// The flag chooses what is parsed: the referenced value's string
	            				// or the pointer's own id text. For example, a pointer with id
	            				// "42" and the flag off becomes 42.0.
	            				if(gnVal.isGetPointerValue())
	            					return new DtNumber(Double.parseDouble(gnVal.getValue(DtPointer.class).getValueAsString()));
	            				else
	            					return new DtNumber(Double.parseDouble(gnVal.getValue(DtPointer.class).getId().getText()));
							} catch (Exception e) {
								// On a parse failure this logs, and the break leaves the inner
								// switch. The break after the switch then leaves the outer one, so
								// the method reaches the final return null instead of returning
								// the source.
								Logger.log(LogCategory.ACTION, logTag, "Source value '" + gnVal.toString() + "' is not DtPointer!");
								break;
							}
	            		} else{
	            			return gnVal;
	            		}
	            	case LOOKUP:
	            		// Lookups always parse the referenced value's string; there is no id
	            		// alternative as there is for pointers.
	            		if(gnVal instanceof DtLookup) {
	            			try {
								return new DtNumber(Double.parseDouble(gnVal.getValue(DtLookup.class).getValueAsString()));
							} catch (Exception e) {
								Logger.log(LogCategory.ACTION, logTag, "Source value '" + gnVal.toString() + "' is not DtPointer!");
								break;
							}
	            		} else{
	            			return gnVal;
	            		}
	            	default:
	            		return gnVal;
                }
                // Reached only from the catch blocks of the POINTER and LOOKUP cases above; every
                // other inner case returns directly.
                break;
            case DATE:
                switch(gnVal.getDataType()){
                case NUMBER:
                    long dateFromNumber = gnVal.getValue(DtNumber.class).getNumber().longValue();
                    // Unlike the DATETIME and TIME targets, which store the long as is, every DATE
                    // conversion passes the long through DateFormatter.toDate in GMT mode before
                    // wrapping it.
                    Long formattedDateFromNumber = DateFormatter.toDate(dateFromNumber, ExpressionEvaluator.TimeZoneMode.GMT);
                    return new DtDate(formattedDateFromNumber);
                case COUNTER:
                    long dateFromCounter = gnVal.getValue(DtCounter.class).getLongNumber();
                    Long formattedDateFromCounter = DateFormatter.toDate(dateFromCounter, ExpressionEvaluator.TimeZoneMode.GMT);
                    return new DtDate(formattedDateFromCounter);
                case TIME:
                    long dateFromTime = gnVal.getValue(DtTime.class).getTime();
                    Long formattedDateFromTime = DateFormatter.toDate(dateFromTime, ExpressionEvaluator.TimeZoneMode.GMT);
                    return new DtDate(formattedDateFromTime);
                case DATETIME:
                    long dateFromDateTime = gnVal.getValue(DtDateTime.class).getDateTime();
                    Long formattedDateFromDateTime = DateFormatter.toDate(dateFromDateTime, ExpressionEvaluator.TimeZoneMode.GMT);
                    return new DtDate(formattedDateFromDateTime);
                case TEXT:
                    if (gnVal instanceof DtText && NumberUtils.isDecimal(((DtText)gnVal).getText())) {
                        long dateFromText = Long.valueOf(
                                gnVal.getValue(DtText.class).getText());
                        // Digits given as text are truncated to a date in GMT, as in the NUMBER,
                        // COUNTER, TIME and DATETIME branches above. The same number therefore
                        // lands on the same day whatever the source type.
                        Long formattedDateFromText = DateFormatter.toDate(dateFromText, ExpressionEvaluator.TimeZoneMode.GMT);

                        return new DtDate(formattedDateFromText);
                    }
                    return gnVal;
                default:
                    return gnVal;
                }
            case DATETIME:
                switch(gnVal.getDataType()){
                    case NUMBER:
                        // The DATETIME target takes each source long directly, so a DATE source
                        // keeps its stored long and gains no time part here.
                        long dateTimeFromNumber = gnVal.getValue(DtNumber.class).getNumber()
                                .longValue();
                        return new DtDateTime(dateTimeFromNumber);
                    case COUNTER:
                        long dateTimeFromCounter = gnVal.getValue(DtCounter.class).getLongNumber();
                        return new DtDateTime(dateTimeFromCounter);
                    case DATE:
                        long dateTime = gnVal.getValue(DtDate.class).getDate();
                        return new DtDateTime(dateTime);
                    case TIME:
                        long timeInDateTime = gnVal.getValue(DtTime.class).getTime();
                        return new DtDateTime(timeInDateTime);
                    case TEXT:
                        if (gnVal instanceof DtText && NumberUtils.isDecimal(((DtText)gnVal).getText())) {
                            long text2DateTime = Long.valueOf(
                                    gnVal.getValue(DtText.class).getText());
                            return new DtDateTime(text2DateTime);
                        }
                        return gnVal;
                    default:
                        return gnVal;
                }
            case TIME:
                switch (gnVal.getDataType()){
                    case NUMBER:
                        // The long is passed to DtTime as is; no DateFormatter call is made on
                        // this path, so a datetime source keeps its full value.
                        long timeFromNumber = gnVal.getValue(DtNumber.class).getNumber().longValue();
                        return new DtTime(timeFromNumber);
                    case COUNTER:
                        long timeFromCounter = gnVal.getValue(DtCounter.class).getLongNumber();
                        return new DtTime(timeFromCounter);
                    case DATE:
                        long dateInTime = gnVal.getValue(DtDate.class).getDate();
                        return new DtTime(dateInTime);
                    case DATETIME:
                        long dateTimeInTime = gnVal.getValue(DtDateTime.class).getDateTime();
                        return new DtTime(dateTimeInTime);
                    case TEXT:
                        if (gnVal instanceof DtText && NumberUtils.isDecimal(((DtText)gnVal).getText())) {
                            long text2Time = Long.valueOf(
                                    gnVal.getValue(DtText.class).getText());
                            return new DtTime(text2Time);
                        }
                        return gnVal;
                    default:
                        return gnVal;
                }
            case TEXT:
                switch (gnVal.getDataType()){
                    case POINTER:
                    	if(gnVal instanceof DtPointer) {
	    					try {
	    						// With the flag set the text comes from the referenced value; with
	    						// it off it is the pointer's id text.
	    						if(gnVal.isGetPointerValue()) {
	    							// A pointer whose referenced value is null yields empty text
	    							// rather than null, so the caller still receives a TEXT value.
	    							if(((DtPointer)gnVal).getValue() != null) {
	    								return new DtText(((DtPointer)gnVal).getValueAsString());
	    							}
	    							else { //if pointer is invalid
	    								return new DtText("");
	    							}
	    						}
	    						else
	    							return new DtText(((DtPointer)gnVal).getId().getText());
	    					} catch (Exception e) {
	    						Logger.log(LogCategory.ACTION, logTag, "Source value '" + gnVal.toString() + "' is not DtPointer!");
	    						// As in the NUMBER target, a failure breaks out to the break after
	    						// this switch and ends in the final return null.
	    						break;
	    					}
                    	} else{
                    		return gnVal;
                    	}
                    case LOOKUP:
                    	if(gnVal instanceof DtLookup) {
                    		try {
	    						// A lookup becomes the string form of its referenced value, from
	    						// getValueAsString.
	    						return new DtText(((DtLookup)gnVal).getValueAsString());
	    					} catch (Exception e) {
	    						Logger.log(LogCategory.ACTION, logTag, "Source value '" + gnVal.toString() + "' is not DtPointer!");
	    						break;
	    					}
                    	} else{
                    		return gnVal;
                    	}
                    case NUMBER:
                        // The text is whatever DtNumber.toString produces; no separate formatting
                        // is applied here.
                        String numberInText = gnVal.getValue(DtNumber.class).toString();
                        return new DtText(numberInText);
                    case COUNTER:
                        String counterInText = gnVal.getValue(DtCounter.class).toString();
                        return new DtText(counterInText);
                    case DATE:
                        // Dates, datetimes and times become their long written in decimal digits,
                        // which the TEXT branches of the DATE, DATETIME and TIME targets above
                        // accept back through NumberUtils.isDecimal.
                        String dateInText = String.valueOf(gnVal.getValue(DtDate.class).getDate());
                        return new DtText(dateInText);
                    case DATETIME:
                        String dateTimeInText = String.valueOf(gnVal.getValue(DtDateTime.class)
                                .getDateTime());
                        return new DtText(dateTimeInText);
                    case TIME:
                        String timeInText = String.valueOf(gnVal.getValue(DtTime.class)
                                .getTime());
                        return new DtText(timeInText);
                    case GPS:
                        // Builds "latitude,longitude" with no space, e.g. 48.1 and 11.5 give
                        // "48.1,11.5", the form the GPS-from-TEXT branch below splits on.
                        String gpsDateInText = gnVal.getValue(DtGps.class).getLatitude() + "," +
                                gnVal.getValue(DtGps.class).getLongitude();
                        return new DtText(gpsDateInText);
                    case STATUS:
                        String booleanDateInText = gnVal.getValue(DtStatus.class).toString();
                        return new DtText(booleanDateInText);
                    case PICTURES:
                    	// With no pictures payload the source is returned unchanged; otherwise the
                    	// images are encoded as a Base64 string.
                    	if(gnVal.getValue(DtPictures.class) != null) {
                    		String image64ToText = gnVal.getValue(DtPictures.class).convertImageToBase64String();
                    		return new DtText(image64ToText);
                    	}
                    	return gnVal;
                    default:
                    	return gnVal;
                }
                break;
            case GPS:
                switch (gnVal.getDataType()){
                    case TEXT:
                        // Exactly two comma-separated parts are required. "48.1, 11.5" parses
                        // after trim; "48.1" or "1,2,3" yields null. String.split drops trailing
                        // empty strings, so "48.1," also has one part and yields null.
                        String[] values = gnVal.getValue(DtText.class).getText().split(",");
                        if(values.length != 2){
                            return null;
                        } else {
                            double latitude;
                            double longitude;
                            try {
                                latitude = Double.parseDouble(values[0].trim());
                                longitude = Double.parseDouble(values[1].trim());
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                            DtGps dtGps = new DtGps();
                            dtGps.setLatitude(latitude);
                            dtGps.setLongitude(longitude);
                            return dtGps;
                        }
                    default:
                        return gnVal;
                }
            case POINTER:
            	switch (gnVal.getDataType()){
            		case TEXT:
            		case COUNTER:
            		case DATE:
            		case NUMBER:
            		case DATETIME:
            		case POINTER:
            			// For scalar sources the pointer's id depends on origin. Text "abc" read
            			// from row "r7" gets id "r7" and a clone of "abc" as its value;
            			// free-standing text "abc" gets id "abc" and no value.
            			DtPointer dtPointer = new DtPointer();
            			String idTextIfNullId = gnVal.toString();
            			String idTextValues = gnVal.getContainingRow_Id();
            			
            			if(idTextValues != null) {
            				dtPointer.setId(new DtText(idTextValues));
            				// Cloning keeps the pointer's value separate from the source, so later
            				// edits to one do not show in the other.
            				dtPointer.setValue(gnVal.clone());
                			dtPointer.setOriginalValue(null);
            			}
            			else {
            				dtPointer.setId(new DtText(idTextIfNullId));
            				dtPointer.setValue(null);
                			dtPointer.setOriginalValue(null);
            			}
            			
            			return dtPointer;
            		// Email and lookup sources are wrapped as they are, without a clone, under the
            		// containing row id. That id is not null-checked here; canConvert accepts
            		// these sources only when it is non-null.
            		case EMAIL:
            		case LOOKUP:
            			DtPointer dtPointerWithValue = new DtPointer();
            			String containingRowId = gnVal.getContainingRow_Id();
            			dtPointerWithValue.setId(new DtText(containingRowId));
            			dtPointerWithValue.setValue(gnVal);
            			
            			return dtPointerWithValue;
            		default:
            			return gnVal;
            	}
            case LOOKUP:
            	switch (gnVal.getDataType()){
            		case TEXT:
            		case COUNTER:
            		case DATE:
            		case NUMBER:
            		case DATETIME:
            		case POINTER:
            			// For scalar sources the lookup's reference is the containing row id,
            			// which may be null, and its value is the source's toString text.
            			DtLookup dtLookup = new DtLookup();
            			String idTextIfNullId = gnVal.getContainingRow_Id();
            			String idText = gnVal.toString();
            			dtLookup.setReference(new DtText(idTextIfNullId));
            			dtLookup.setValue(new DtText(idText));
            			
            			return dtLookup;
            		case EMAIL:
            		case LOOKUP:
            			// Email and lookup sources are kept as the lookup's value object itself,
            			// not as text and not cloned.
            			DtLookup dtLookup2 = new DtLookup();
            			String idTextIfNullId2 = gnVal.getContainingRow_Id();
            			dtLookup2.setReference(new DtText(idTextIfNullId2));
            			dtLookup2.setValue(gnVal);
            			
            			return dtLookup2;
            		default:
            			return gnVal;
            	}
            case WEEKDAY:
                switch(gnVal.getDataType()){
                    case DATE:
                        // A date becomes a single-day set holding the weekday that
                        // DateFormatter.getWeekDay computes from its long.
                        long dateToDays = gnVal.getValue(DtDate.class).getDate();
                        DtWeekDay.WeekDays day = DateFormatter.getWeekDay(dateToDays);
                        EnumSet<DtWeekDay.WeekDays> weekDays = EnumSet.of(day);
                        return new DtWeekDay(weekDays);
                    case DATETIME:
                        long dateTimeToDays = gnVal.getValue(DtDateTime.class).getDateTime();
                        DtWeekDay.WeekDays dayFromDateTime = DateFormatter.getWeekDay(dateTimeToDays);
                        EnumSet<DtWeekDay.WeekDays> weekDaysFromDateTime = EnumSet.of(dayFromDateTime);
                        return new DtWeekDay(weekDaysFromDateTime);
                    case TEXT:
                    	// Text is matched by day name through getWeekDayByDayName. If that returns
                    	// null, EnumSet.of throws a NullPointerException.
                    	DtWeekDay.WeekDays dayFromText = DtWeekDay.WeekDays.getWeekDayByDayName(gnVal.getValue(DtText.class).getText());
                        EnumSet<DtWeekDay.WeekDays> weekDaysFromText = EnumSet.of(dayFromText);
                        return new DtWeekDay(weekDaysFromText);
                    default:
                        return gnVal;
                }
            case ROWS:
            	switch (gnVal.getDataType()){
            	case AUDIO:
            	case VIDEO:
            	case PICTURES:
            	case SIGNATURES:
            		// Media wraps into a one-row table keyed by the value's column id. For
            		// example, a picture from column "photo" becomes rows [{photo: clone}].
            		DtRows dtRows = new DtRows();
            		DtRow row = new DtRow();
            		row.put(gnVal.getColumn_Id(), gnVal.clone());
            		dtRows.addRows(Collections.singletonList(row));
            		return dtRows;
            	default:
            		return gnVal;
            	}
            case AUDIO:
            	switch (gnVal.getDataType()){
            	case ROWS:
            		// The reverse of the ROWS branch: it takes the first entry of the first row
            		// and casts it to DtAudio. An empty table gives null.
            		DtRows rows = (DtRows)gnVal;
            		DtAudio recording = null;
            		if(!rows.getRows().isEmpty()) {
	    				DtRow row2 = rows.getRows().get(0);
	    				recording = (DtAudio)row2.entrySet().iterator().next().getValue();
	    			}
            		return recording;
            	default:
            		return gnVal;
            	}
            case ASSIGNMENT:
            	switch (gnVal.getDataType()){
            	case TEXT:
            		DtAssignment dtAssignmentFromText = new DtAssignment();
            		// Text read from a row yields one item whose id is that row's id. Other text
            		// yields one item whose id is the text itself. In both cases name and original
            		// are null.
            		if(gnVal.getContainingRow_Id() != null) {
            			AbstractMap<String, GnValue> assignmentItemFromRowId = new DtAssignmentItem();
            			String idText2Internal = gnVal.getContainingRow_Id();
            			assignmentItemFromRowId.put("id", new DtText(idText2Internal));
            			assignmentItemFromRowId.put("name", null);
            			assignmentItemFromRowId.put("original", null);
            			dtAssignmentFromText.getAssignmentList().add((DtAssignmentItem)assignmentItemFromRowId);
            			return dtAssignmentFromText;
            		}
            		AbstractMap<String, GnValue> assignmentItemFromText = new DtAssignmentItem();
            		final String idText2 = gnVal.toString();
            		assignmentItemFromText.put("id", new DtText(idText2));
                	assignmentItemFromText.put("name", null);
                	assignmentItemFromText.put("original", null);
                	dtAssignmentFromText.getAssignmentList().add((DtAssignmentItem)assignmentItemFromText);
                	return dtAssignmentFromText;
            	case ROWS:
            		// Builds one item per distinct id from the column_id cell of each row, keeping
            		// the first occurrence. For example, pointer ids r1, r2, r1 give two items, r1
            		// and r2. Rows without the cell, or whose cell is not POINTER, LOOKUP or TEXT,
            		// add nothing.
            		final String JSON_ID_KEY = "_id";
            		DtAssignment dtAssignment = new DtAssignment();
            		final Set<String> assignmentSet = new HashSet<String>();
            		DtText idText3;
        			DtRows rows2 = gnVal.getValue(DtRows.class);
        			for(DtRow row2 : rows2.getRows()) {
        				if(row2.get(column_id) != null) {
        					GnValue dependentValue = row2.get(column_id);
        					AbstractMap<String, GnValue> assignmentItem = new DtAssignmentItem();
        					switch (dependentValue.getDataType()) {
        					     case POINTER:
        					    	 
        					    	 // This continue applies to the enclosing for loop, not the
        					    	 // switch, so a repeated id skips the whole row.
        					    	 if(assignmentSet.contains(dependentValue.getValue(DtPointer.class).getId().getText()))continue;
        					    	 assignmentSet.add(dependentValue.getValue(DtPointer.class).getId().getText());
        					    	 
        					    	 assignmentItem.put("id", dependentValue.getValue(DtPointer.class).getId());
	               		   	 		 assignmentItem.put("name", dependentValue.getValue(DtPointer.class).getValue());
	               		   	 		 dtAssignment.getAssignmentList().add((DtAssignmentItem)assignmentItem);
        					         break;
        					     case LOOKUP:
        					    	 
        					    	 if(assignmentSet.contains(dependentValue.getValue(DtLookup.class).getReference().getText()))continue;
        					    	 assignmentSet.add(dependentValue.getValue(DtLookup.class).getReference().getText());
        					    	 
               		   	    	 // For lookups the reference is the item's id and the referenced
               		   	    	 // value is its name.
               		   	    	 assignmentItem.put("id", dependentValue.getValue(DtLookup.class).getReference());
	               		   	 		 assignmentItem.put("name", dependentValue.getValue(DtLookup.class).getValue());
	               		   	 		 dtAssignment.getAssignmentList().add((DtAssignmentItem)assignmentItem);
        					         break;
        					     case TEXT:
        					    	 
        					    	 // For text cells the id is the row's own "_id" entry and the
        					    	 // name is the cell text. The row is expected to contain
        					    	 // "_id".
        					    	 if(assignmentSet.contains(row2.get(JSON_ID_KEY).getValue(DtText.class).getText()))continue;
        					    	 assignmentSet.add(row2.get(JSON_ID_KEY).getValue(DtText.class).getText());
        					    	 	
        					    	 idText3 = row2.get(JSON_ID_KEY).getValue(DtText.class);
           		   	    	 		 assignmentItem.put("id", idText3);
           		   	    	 		 assignmentItem.put("name", dependentValue.getValue(DtText.class));
           		   	    	 		 dtAssignment.getAssignmentList().add((DtAssignmentItem)assignmentItem);
        					         break;
        					}
        				}
                	}	
        			return dtAssignment;
            	default:
            		return gnVal;
            	}
            case EMAIL:
            	switch (gnVal.getDataType()) {
                case POINTER:
                    DtEmail dtEmail = new DtEmail();
                    // Copies name and email from each entry of the referenced value's email list,
                    // leaving absent keys unset. canConvert checks first that the referenced value
                    // is an email document list.
                    for(AbstractMap<String, String> e : gnVal.getValue(DtPointer.class).getValue(DtEmail.class).getEmails()) {
                    	EmailAddress emailAddress = new EmailAddress();
                    	if(e.containsKey("name"))
                    		emailAddress.setName(e.get("name").toString());
                    	if(e.containsKey("email"))
                    		emailAddress.setEmail(e.get("email").toString());
                    	dtEmail.getEmails().add(emailAddress);
        			}
                    
                    return dtEmail;
                case LOOKUP:
                    DtEmail dtEmailLookup = new DtEmail();
                    for(AbstractMap<String, String> e : gnVal.getValue(DtLookup.class).getValue(DtEmail.class).getEmails()) {
                    	EmailAddress emailAddress = new EmailAddress();
                    	if(e.containsKey("name"))
                    		emailAddress.setName(e.get("name").toString());
                    	if(e.containsKey("email"))
                    		emailAddress.setEmail(e.get("email").toString());
                    	dtEmailLookup.getEmails().add(emailAddress);
        			}
                    
                    return dtEmailLookup;
                case TEXT:
                	DtEmail dtEmailText = new DtEmail();
                	EmailAddress emailAddress = new EmailAddress();
                	// The whole text becomes a single address with an empty name. The text is not
                	// checked against any address format.
                	emailAddress.setEmail(gnVal.getValue(DtText.class).toString());
                	emailAddress.setName("");
                    dtEmailText.getEmails().add(emailAddress);
                    
                    return dtEmailText;
                default:
                    return gnVal;
                }
            case PICTURES:
            	switch (gnVal.getDataType()) {
	            case SIGNATURES:
	                DtSignatures dtSignatures = (DtSignatures) gnVal;
	                DtPictures dtPictures = new DtPictures();
	                // Adds the signature's MediaAddress objects to a new list, so both values
	                // share the same address objects. An empty source gives an empty picture
	                // value.
	                if(!dtSignatures.getMediaAddress().isEmpty())
	                	dtPictures.getMediaAddress().addAll(dtSignatures.getMediaAddress());
	                
	                return dtPictures;
	            default:
	                return gnVal;
            	}
            default:
                return gnVal;
        }
        // Reached only through the breaks that follow a failed POINTER or LOOKUP parse.
        return null;
    }
    
    public static boolean canConvert(DataType to, GnValue value) {
    	
    	// Null counts as convertible because convertTo maps null to null. A value without a data
    	// type is rejected before any switch would read it.
    	if(value == null)return true;
    	
    	if(value.getDataType() == null)return false;
    	
    	if(value.getDataType() == to)return true;
    	
    	// Inner switches without a default fall through to the return false after them. For
    	// PICTURES, the last outer case, they fall to the final return false.
    	switch (to) {
    	case STATUS:
	        switch(value.getDataType()) {
	            case TEXT:
	            	return true;
	        }
	        return false;
        // TEXT is accepted without inspecting it, while convertTo turns only decimal text into a
        // counter and returns other text unchanged.
        case COUNTER:
            switch (value.getDataType()) {
                case NUMBER:
                case DATE:
                case TIME:
                case DATETIME:
                    return true;
                case TEXT:
                    return true;
            }
            return false;
        case NUMBER:
            switch (value.getDataType()){
            	case COUNTER:
            	case DATE:
            	case TIME:
            	case DATETIME:
            		return true;
            	case TEXT:
            		try {
            			// Accepts any text that Double.parseDouble reads, whereas convertTo gates
            			// this case on NumberUtils.isDecimal.
            			Double.parseDouble(value.getValue(DtText.class).getText());
            			return true;
            		} catch (Exception e) {
            			e.printStackTrace();
            			return false;
            		}
            	// Lookups and pointers are both tested by parsing getValueAsString. For a pointer
            	// with isGetPointerValue off, convertTo parses the id text instead.
            	case LOOKUP:
            		try {
            			Double.parseDouble(value.getValue(DtLookup.class).getValueAsString());
            			return true;
            		} catch (Exception e) {
            			e.printStackTrace();
	        			return false;
            		}
            	case POINTER:
            		try {
            			Double.parseDouble(value.getValue(DtPointer.class).getValueAsString());
            			return true;
            		} catch (Exception e) {
            			e.printStackTrace();
	        			return false;
            		}
            	default:
            		return false;
            }
        // Only NUMBER, COUNTER and DATETIME pass here; convertTo also has TIME and TEXT branches
        // for a DATE target.
        case DATE:
            switch (value.getDataType()) {
                case NUMBER:
                case COUNTER:
                case DATETIME:
                    return true;
                default:
                	return false;
            }
        case DATETIME:
            switch (value.getDataType()) {
                case NUMBER:
                case COUNTER:
                case TIME:
                case DATE:
                    return true;
                default:
                	return false;
            }
        // Only NUMBER and COUNTER pass here, although convertTo also has DATE, DATETIME and TEXT
        // branches for a TIME target.
        case TIME:
            switch (value.getDataType()){
                case NUMBER:
                case COUNTER:
                	return true;
                default:
                	return false;
            }
        // Every source that convertTo turns into text is listed here. EMAIL, ROWS and other types
        // reach the return false.
        case TEXT:
            switch (value.getDataType()){
                case NUMBER:
                case COUNTER:
                case DATE:
                case DATETIME:
                case TIME:
                case GPS:
                case STATUS:
                case PICTURES:
                case POINTER:
            	case LOOKUP:
                	return true;
            }
            return false;
        // Any text passes, but convertTo still gives null for text that does not split into two
        // numbers.
        case GPS:
            switch (value.getDataType()){
                case TEXT:
                    return true;
            }
            return false;
        case AUDIO:
        	switch (value.getDataType()) {
        	case ROWS:
        		return true;
        	}
        	return false;
        case ROWS:
        	switch (value.getDataType()) {
        	case AUDIO:
        	case VIDEO:
        	case PICTURES:
        	case SIGNATURES:
        		return true;
        	}
        	return false;
        // Text always passes. Other sources need a containing row id, which becomes the pointer id
        // in convertTo's EMAIL and LOOKUP branches.
        case POINTER:
        	switch (value.getDataType()){
        		case TEXT:
                	return true;
                case COUNTER:
                case DATE:
                case DATETIME:
                case NUMBER:
                case EMAIL:
                case LOOKUP:
                case POINTER:
                	return value.getContainingRow_Id() != null;
            }
            return false;
        case LOOKUP:
        	switch (value.getDataType()){
                case COUNTER:
                case DATE:
                case DATETIME:
                case NUMBER:
                case EMAIL:
                case LOOKUP:
                case POINTER:
                	return value.getContainingRow_Id() != null;
                case TEXT:
                	// Text counts as coming from the database when its column is "_id" or
                	// "$tableId" or when it has a containing row. For example, text from column
                	// "_id" with no row passes, while free text with no column is logged and
                	// rejected.
                	if(value.getColumn_Id() != null && (value.getColumn_Id().equals("_id") || value.getColumn_Id().equals("$tableId") || value.getContainingRow_Id() != null))
                	 	return true;
                	else {
                		Logger.log(LogCategory.ACTION, logTag, "TEXT can only be converted to LOOKUP if value originates from database");
                		return false;
                	}
            }
            return false;
        case EMAIL:
        	switch (value.getDataType()){
        		// The POINTER and LOOKUP cases gate on the referenced value, not on the wrapper
        		// itself.
        		case POINTER:
        			// Accepted only when the referenced value is an email document list, which the
        			// EMAIL branch of convertTo iterates.
        			if(ReplicatorJsonUtils.isEmailDocumentList(value.getValue(DtPointer.class).getValue()))
        				return true;
        			else
        				return false;
        		case LOOKUP:
        			if(ReplicatorJsonUtils.isEmailDocumentList(value.getValue(DtLookup.class).getValue()))
        				return true;
        			else
        				return false;
        		case TEXT:
        			return true;
        	}
        	return false;
        case WEEKDAY:
            switch (value.getDataType()) {
                case DATE:
                case DATETIME:
                case TEXT:
                    return true;
            }
            return false;
        // ROWS and the scalar types pass. For NUMBER, COUNTER, DATE, TIME and DATETIME,
        // convertTo's ASSIGNMENT branch has no case and returns the source unchanged.
        case ASSIGNMENT:
        	switch (value.getDataType()){
	        	case ROWS:
	        		return true;
	        	case NUMBER:
	        	case COUNTER:
	        	case DATE:
	        	case TIME:
	        	case DATETIME:
	        	case TEXT:
        			return true;
	        	}
        	return false;
        case PICTURES:
        	switch (value.getDataType()) {
	        case SIGNATURES:
	        	return true;
        	}
        }
        return false;
    }
    
    public static void setDrawableToTarget(Object target, GnValue value) {
    	if(target instanceof String && ((String)target).startsWith("@drawable/")) {
	    	final String imageFileName = ResourceManager.getInstance().resolveFileName(target.toString());
	    	
	    	// replace swaps every occurrence of "null", not only the ending. For example,
	    	// "icons/logonull" becomes "icons/logo.png".
	    	String preparedFileName = imageFileName.endsWith("null") ? imageFileName.replace("null", ".png") : imageFileName;

	    	if(value != null && value instanceof DtPictures ) {
	    		DtPictures dtPictures = (DtPictures) value;
	    		if(dtPictures.getMediaAddress().size() > 0) {
	    			MediaAddress address = dtPictures.getMediaAddress().get(0);
			    	FileInfo file = address.getFileInfo();
			    	// The file is read through the current app's file service, keyed by the
			    	// value's containing row id and the first address's file id.
			    	NamedFilterInputStream fis = StorageHandler.getInstance()
			    			.createFileService(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
			    			.getFileById(value.getContainingRow_Id(), file.getId());
			    	
			    	if(fis != null) {
				    	try {
				    		Drawable d = Drawable.createFromStream(fis,fis.getName());
				    		// Only BitmapDrawable results can be saved, since saveBitmap needs a
				    		// Bitmap; other drawables are dropped.
				    		if(d instanceof BitmapDrawable) {
								XmlDocuments.saveBitmap(preparedFileName, ((BitmapDrawable)d).getBitmap());
								// Returning inside the try still runs the finally block, so the
								// stream is closed on success as well.
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								fis.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
			    	}
	    		}
	    	}
    	}
    }
    
    /**
     * A DtRows value is first reduced to fit the target. Collection widgets get the whole table; a
     * ROWSCOLUMN variable gets one column; a ROWS variable gets the table. Any other target gets
     * the first row's cell at the value's column id, and an empty table makes get(0) throw an
     * IndexOutOfBoundsException.
     */
    public static void setValueToTarget(final Object target, GnValue value) {
    	if(value != null && value instanceof DtRows) {
    		DtRow tableRow = null;
    		DtRows tableRows = value.getValue(DtRows.class);
			if(!(target instanceof GnListView || target instanceof GnExpandableListView || target instanceof GnTableView || target instanceof GnDropDown || target instanceof GnAutoCompleteTextView)) {
				if(target instanceof Variable) {
					Variable targetVar = (Variable)target;
					DtRowsColumn rowsColumn = new DtRowsColumn();
					// Column values are taken from each row under the source value's column id, so
					// the DtRows value must carry that id.
					if(targetVar.getDataType() == DataType.ROWSCOLUMN) {
						if(targetVar.getColumnType() == null) {
							// With no column type, every row's cell is cloned into the column
							// without checking its type.
							for(int i = 0; i < tableRows.getRows().size(); i++) {
								rowsColumn.getRowsColumn().add(tableRows.getRows().get(i).get(value.getColumn_Id()).clone());
							}
						} else {
							switch(targetVar.getColumnType()) {
								case ASSIGNMENT:
			    					DtAssignment assignmentList = new DtAssignment();
									for(int i = 0; i < tableRows.getRows().size(); i++) {
										if(tableRows.getRows().get(i).get(value.getColumn_Id()) != null) {
											// The scratch list is cleared for each row, while
											// rowsColumn keeps growing. For example, a row with
											// items A and B and a row with item C give
											// ["A","B","C"].
											assignmentList.getAssignmentList().clear();
											try {
							        			assignmentList.getAssignmentList().addAll(tableRows.getRows().get(i).get(value.getColumn_Id()).getValue(DtAssignment.class).getAssignmentList());
							    			} catch (Exception e) {
							    				// If the cell cannot be read as a DtAssignment, the
							    				// cell itself is treated as a collection of items.
							    				assignmentList.getAssignmentList().addAll((Collection<? extends DtAssignmentItem>) tableRows.getRows().get(i).get(value.getColumn_Id()));
							    			}
											for(DtAssignmentItem dtItem : assignmentList.getAssignmentList()) {
												if(dtItem != null) {
													// Only each item's name reaches the column, as text;
													// ids are not kept.
													rowsColumn.getRowsColumn().add(new DtText(dtItem.get("name").toString()));
												}
											}
										}
									} 
								    break;
								case LOOKUP:
									for(int i = 0; i < tableRows.getRows().size(); i++) {
										GnValue retValueLookup = tableRows.getRows().get(i).get(value.getColumn_Id());
										// Cells whose type differs from the column type are logged
										// and skipped, so the column can hold fewer entries than
										// the table has rows.
										if(targetVar.getColumnType() == retValueLookup.getDataType())
											rowsColumn.getRowsColumn().add(retValueLookup.clone());
										else {
											Logger.log(LogCategory.EXCEPTION, logTag, "setValueToTarget: Wrong dataType (" + retValueLookup.getDataType() + ") is trying to be stored in rowsColumn (" + targetVar.getColumnType() + ") variable!");
										}
									}
									break;
								case TEXT:
								case POINTER:
								case NUMBER:
									// Same filtering as the LOOKUP case. Column types with no case
									// here leave rowsColumn empty, and that empty column is still
									// assigned.
									for(int i = 0; i < tableRows.getRows().size(); i++) {
										GnValue retValueText = tableRows.getRows().get(i).get(value.getColumn_Id());
										if(targetVar.getColumnType() == retValueText.getDataType())
											rowsColumn.getRowsColumn().add(retValueText.clone());
										else {
											Logger.log(LogCategory.EXCEPTION, logTag, "setValueToTarget: Wrong dataType (" + retValueText.getDataType() + ") is trying to be stored in rowsColumn (" + targetVar.getColumnType() + ") variable!");
										}
									}
									break;
							}
						}
						// The variable receives the newly built column instead of the table.
						value = rowsColumn;
					} else {
						if(targetVar.getDataType() == DataType.ROWS) {
							value = tableRows;
						} else {
							// A variable of any other type receives only the first row's cell, so
							// later rows are ignored.
							tableRow = tableRows.getRows().get(0);
							value = tableRow.get(value.getColumn_Id());
						}
					}
				} else {
					tableRow = tableRows.getRows().get(0);
					value = tableRow.get(value.getColumn_Id());
				}
    		} else
    			value = tableRows;
    	}
    	
    	// Widgets receive a clone, so edits inside the widget do not reach the caller's value;
    	// null is passed through as is.
    	if(target instanceof GnWidgetDataChanges) {
    		if(value == null) {
    			((GnWidgetDataChanges)target).setData(value);
    		} else {
    			((GnWidgetDataChanges)target).setData(value.clone());
    		}
    	} else if(target instanceof String) {
    		final String key = (String)target;
        	if(key.startsWith("@drawable/")) {
        		setDrawableToTarget(target, value);
	        } else if(key.startsWith(ResourceUtils.VARIABLE_PREFIX)) {
	        	// The prefix is removed wherever it occurs in the key, and the rest is used as the
	        	// variable name. Unlike widgets, the variable gets the value itself, not a clone.
	        	StorageHandler.getInstance().getVariables().get(target.toString().replace(ResourceUtils.VARIABLE_PREFIX, "")).setData(value);
	        }
    	}
    	
    }
    
    public static void updateCollectionTarget(Object target, GnValue value) {
    	if(value != null && value instanceof DtRows) {
    		DtRows tableRows = value.getValue(DtRows.class);
    		// Collection widgets keep the whole table, since they display every row.
    		if(!(target instanceof GnListView || target instanceof GnExpandableListView || target instanceof GnTableView || target instanceof GnDropDown || target instanceof GnAutoCompleteTextView)) {
    			if(target instanceof Variable) {
    				Variable targetVar = (Variable)target;
    				DtRowsColumn rowsColumn = new DtRowsColumn();
    				if(targetVar.getDataType() == DataType.ROWSCOLUMN) {
    					if(targetVar.getColumnType() == null) {
							for(int i = 0; i < tableRows.getRows().size(); i++) {
								rowsColumn.getRowsColumn().add(tableRows.getRows().get(i).get(value.getColumn_Id()).clone());
							}
    					} else {
    						switch(targetVar.getColumnType()) {
	    						case ASSIGNMENT:
		        					DtAssignment assignmentList = new DtAssignment();
		        					for(int i = 0; i < tableRows.getRows().size(); i++) {
		        						// As in setValueToTarget, the scratch list is reset for
		        						// each row and only item names are appended to the column.
		        						if(tableRows.getRows().get(i).get(value.getColumn_Id()) != null) {
	    									assignmentList.getAssignmentList().clear();
	    									try {
	    										assignmentList.getAssignmentList().addAll(tableRows.getRows().get(i).get(value.getColumn_Id()).getValue(DtAssignment.class).getAssignmentList());
	    									} catch (Exception e) {
	    										assignmentList.getAssignmentList().addAll((Collection<? extends DtAssignmentItem>) tableRows.getRows().get(i).get(value.getColumn_Id()));
	    									}
	    									for(DtAssignmentItem dtItem : assignmentList.getAssignmentList()) {
	    										if(dtItem != null) {
	    											rowsColumn.getRowsColumn().add(new DtText(dtItem.get("name").toString()));
	    										}
	    									}
		        						}
		        					}
		    						break;
	    						case LOOKUP:
	    							for(int i = 0; i < tableRows.getRows().size(); i++) {
	    								GnValue retValueLookup = tableRows.getRows().get(i).get(value.getColumn_Id());
			    						// Cells of another type are logged under the
			    						// setValueToTarget name and skipped.
			    						if(targetVar.getColumnType() == retValueLookup.getDataType())
			    							rowsColumn.getRowsColumn().add(retValueLookup.clone());
			    						else {
			    							Logger.log(LogCategory.EXCEPTION, logTag, "setValueToTarget: Wrong dataType (" + retValueLookup.getDataType() + ") is trying to be stored in rowsColumn (" + targetVar.getColumnType() + ") variable!");
			    						}
	    							}
		    						break;
			    				case TEXT:
			    					case POINTER:
			    					case NUMBER:
			    						for(int i = 0; i < tableRows.getRows().size(); i++) {
			    							GnValue retValueText = tableRows.getRows().get(i).get(value.getColumn_Id());
				    						if(targetVar.getColumnType() == retValueText.getDataType())
				    							rowsColumn.getRowsColumn().add(retValueText.clone());
				    						else {
				    							Logger.log(LogCategory.EXCEPTION, logTag, "setValueToTarget: Wrong dataType (" + retValueText.getDataType() + ") is trying to be stored in rowsColumn (" + targetVar.getColumnType() + ") variable!");
				    						}
				    					}
		    							break;
							}
        				}
	    				value = rowsColumn;
	    			} else {
	    				if(targetVar.getDataType() == DataType.ROWS) {
	    					value = tableRows;
	    				} else {
	    					// Any other variable type receives only the first row's cell; an empty
	    					// table makes get(0) throw.
	    					DtRow tableRow = tableRows.getRows().get(0);
	    					
	    					value = tableRow.get(value.getColumn_Id());
	    				}
	    			}
	    		} else {
	    			DtRow tableRow = tableRows.getRows().get(0);
	    			value = tableRow.get(value.getColumn_Id());
	    		}
    		} else
    			value = tableRows;
    	}
    		
    	// The value goes to updateData uncloned and possibly null, unlike the clone taken in
    	// setValueToTarget.
    	if(target instanceof GnCollectionWidgetDataChanges) {
    		((GnCollectionWidgetDataChanges)target).updateData(value);
    	} else if(target instanceof String) {
    		final String key = (String)target;
        	if(key.startsWith(ResourceUtils.VARIABLE_PREFIX)) {
        		// The variable found under the name after the prefix is cast to
        		// GnCollectionWidgetDataChanges, so it must implement that interface for
        		// updateData to run.
        		Variable targetVar = StorageHandler.getInstance().getVariables().get(target.toString().replace(ResourceUtils.VARIABLE_PREFIX, ""));
        		((GnCollectionWidgetDataChanges)targetVar).updateData(value);
        	}
    	}
    }
    
}
