package com.obrolio.entities.datatypes;

import com.obrolio.storage.GnValue;

import java.util.LinkedHashMap;

/**
 * One row of a table: column name to value, in the order the columns were put. Read and written
 * as a plain JSON object inside DtRows, each value carrying its own dataType.
 */
public class DtRow extends LinkedHashMap<String, GnValue> {

    public DtRow() {
    }
}
