/*
 * Wraps an ordered list of assignment items, each holding an "id", a "name" and an "original" text
 * value. Items come into the list through deserializeFromDbAssignment, which reads raw maps, or
 * through the list setter. JSON through the shared application object mapper is used both to
 * serialize the value and to copy it in clone. uniqueToString builds a comparison key from each
 * item's id and name, and getDataType tags the value as ASSIGNMENT.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DtAssignment extends GnValue {

    private static final long serialVersionUID = -6223501037001153206L;

    /**
     * Package-private and replaced wholesale by setAssignmentList, so callers holding the old list
     * no longer see changes.
     */
    ArrayList<DtAssignmentItem> assignmentList;

    public DtAssignment() {
        assignmentList = new ArrayList<>();
    }

    /**
     * Returns null for null input and also for any input that is not an ArrayList. Each element
     * must be a HashMap with a non-null "id", or the toString call throws NullPointerException.
     */
    public static DtAssignment deserializeFromDbAssignment(Object dbValue) {
        if (dbValue == null) {
            return null;
        } else {
            DtAssignment value = null;
            if (dbValue instanceof ArrayList) {
                value = new DtAssignment();
                for (HashMap tempValue : (List<HashMap>) dbValue) {
                    DtAssignmentItem assignmentItem = new DtAssignmentItem();

                    assignmentItem.put("id", new DtText(tempValue.get("id").toString()));
                    // A missing name or original becomes an empty DtText, so every deserialized
                    // item has all three keys.
                    if (tempValue.get("name") != null)
                        assignmentItem.put("name", new DtText(tempValue.get("name").toString()));
                    else
                        assignmentItem.put("name", new DtText(""));
                    if (tempValue.get("original") != null)
                        assignmentItem.put("original", new DtText(tempValue.get("original").toString()));
                    else
                        assignmentItem.put("original", new DtText(""));

                    value.getAssignmentList().add(assignmentItem);
                }
            }

            return value;
        }
    }

    @Override
    public String dtToJsonString() throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
    }

    public ArrayList<DtAssignmentItem> getAssignmentList() {
        return assignmentList;
    }

    @Override
    public DataType getDataType() {
        return DataType.ASSIGNMENT;
    }

    public void setAssignmentList(ArrayList<DtAssignmentItem> assignmentList) {
        this.assignmentList = assignmentList;
    }

    @Override
    public String toString() {
        try {
            // A null list throws here, and the catch turns that into a null result.
            return assignmentList.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String uniqueToString() {
        String returnString = "";

        for (DtAssignmentItem dtAssignmentItem : assignmentList) {
            // Two items produce "id1:name1|id2:name2|", with a trailing separator. An empty list
            // gives "".
            returnString = returnString + dtAssignmentItem.get("id").uniqueToString() + ":" + dtAssignmentItem.get("name").uniqueToString() + "|";
        }

        return returnString;
    }

    @Override
    public GnValue clone() {
        try {

            DtAssignment cloneValue = dtFromJsonString(dtToJsonString());
            if (cloneValue != null && cloneValue.getAssignmentList().size() > 0) {
                for (DtAssignmentItem item : cloneValue.getAssignmentList()) {
                    // After the round trip, absent keys are re-added with null values rather than
                    // empty DtText, so callers can rely on containsKey for both keys.
                    if (item.containsKey("name") == false)
                        item.put("name", null);
                    if (item.containsKey("original") == false)
                        item.put("original", null);
                }
            }
            return cloneValue;
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtAssignment", e);
        }
    }

    @Override
    public DtAssignment dtFromJsonString(String jsonString) throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtAssignment.class);
    }

}
