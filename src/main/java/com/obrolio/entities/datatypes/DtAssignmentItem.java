package com.obrolio.entities.datatypes;

import com.obrolio.storage.GnValue;

import java.util.HashMap;

/**
 * One assigned entry of a DtAssignment: the keys "id", "name" and "original", each holding a
 * DtText. Read and written as a plain JSON object inside DtAssignment.
 */
public class DtAssignmentItem extends HashMap<String, GnValue> {

    public DtAssignmentItem() {
    }
}
