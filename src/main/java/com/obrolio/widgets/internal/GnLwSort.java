/*
 * Sorts the rows of a DtRows table in place by one named column or by a list of columns. The
 * column's data type is read from a sample row and picks a text, number or date comparator;
 * pointer and lookup columns choose text or number from the kind of value they wrap. Each
 * comparator finds the column among a row's entries and turns the GnValue into a String, Double or
 * Long through the unwrap helpers. It then orders by SortOrder, with missing values first for
 * REGULAR and last for REVERSE. A multi-column sort chains one comparator per column, so later
 * columns only break ties left by earlier ones.
 */
package com.obrolio.widgets.internal;

import logging.Logger;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.storage.GnValue;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.ComparatorUtils;
import org.apache.commons.lang3.ObjectUtils;

public class GnLwSort {
    /**
     * Tag passed to Logger when the multi-column sort stops because a column holds no values at
     * all.
     */
    private String TAG = GnLwSort.class.getName();

    /**
     * Sort direction as the comparators read it: REGULAR is ascending and REVERSE is descending.
     * Any other value, which here means UNSORTED, makes each comparator return 1 for every pair
     * instead of comparing values.
     */
    public enum SortOrder {
        REGULAR("regular"),
        REVERSE("reverse"),
        UNSORTED("unsorted");

        private final String value;

        private SortOrder(String s) {
            value = s;
        }

        public String getValue() {
            return value;
        }

        /**
         * True when getEnumByValue resolves the name. That covers "ASC", "DESC", "regular",
         * "reverse" and "unsorted"; any other spelling, including other letter cases, is rejected.
         */
        public static boolean containsSort(String alignmentName) {
            return (getEnumByValue(alignmentName) != null);
        }

        /**
         * The ASC/DESC checks do not depend on the loop variable, so for those two names the
         * method returns on the first pass. Other names are compared exactly and case-sensitively
         * against each constant's value. For example "DESC" gives REVERSE, "reverse" gives
         * REVERSE, and "Desc" gives null.
         */
        public static SortOrder getEnumByValue(String alignmentName) {
            for (SortOrder sortOrder : values()) {
                if (alignmentName.equals("ASC")) {
                    return SortOrder.REGULAR;
                } else if (alignmentName.equals("DESC")) {
                    return SortOrder.REVERSE;
                } else if (sortOrder.getValue().equals(alignmentName)) {
                    return sortOrder;
                }
            }
            return null;
        }

    }

    /**
     * Only the first row is consulted for the column's data type. If that row lacks the column,
     * holds null there, or has a type not handled below (such as TIME), the rows keep their
     * current order.
     */
    public void sortRowsByColumn(DtRows dtRows, SortOrder sortOrder, String columnNameToSort) {
        if (dtRows != null && dtRows.getRows().size() > 0) {
            DataType dataType = null;
            // Column names are map keys, so at most one entry matches; the whole entry set is
            // still scanned.
            for (Map.Entry<String, GnValue> dtRowsRow : dtRows.getRows().get(0).entrySet()) {
                if (dtRowsRow.getKey() != null) {
                    if (dtRowsRow.getKey().equals(columnNameToSort)) {
                        if (dtRowsRow.getValue() != null && dtRowsRow.getValue().getDataType() != null) {
                            dataType = dtRowsRow.getValue().getDataType();
                        }
                    }
                }
            }
            if (dataType != null) {
                // TEXT, EMAIL and ENUM are compared as strings, NUMBER as doubles, and DATE and
                // DATETIME as longs.
                if (dataType == DataType.TEXT) {
                    sortRowsByTextColumn(dtRows, sortOrder, columnNameToSort);
                } else if (dataType == DataType.NUMBER) {
                    sortRowsByNumber(dtRows, sortOrder, columnNameToSort);
                } else if (dataType == DataType.DATETIME) {
                    sortRowsByDate(dtRows, sortOrder, columnNameToSort);
                } else if (dataType == DataType.DATE) {
                    sortRowsByDate(dtRows, sortOrder, columnNameToSort);
                } else if (dataType == DataType.EMAIL) {
                    sortRowsByTextColumn(dtRows, sortOrder, columnNameToSort);
                } else if (dataType == DataType.ENUM) {
                    sortRowsByTextColumn(dtRows, sortOrder, columnNameToSort);
                } else if (dataType == DataType.POINTER) {
                    // A pointer column sorts by what the first row's pointer wraps. If it wraps
                    // neither DtText nor DtNumber, nothing is sorted.
                    if (dtRows.getRows().size() > 0) {
                        GnValue tempValue = dtRows.getRows().get(0).get(columnNameToSort);
                        if (tempValue != null) {
                            if (tempValue.getValue(DtPointer.class).getValue() instanceof DtText) {
                                sortRowsByTextColumn(dtRows, sortOrder, columnNameToSort);
                            } else if (tempValue.getValue(DtPointer.class).getValue() instanceof DtNumber) {
                                sortRowsByNumber(dtRows, sortOrder, columnNameToSort);
                            }
                        }
                    }
                } else if (dataType == DataType.LOOKUP) {
                    // A lookup column follows the same rule as a pointer column, reading the
                    // wrapped value through DtLookup.
                    if (dtRows.getRows().size() > 0) {
                        GnValue tempValue = dtRows.getRows().get(0).get(columnNameToSort);
                        if (tempValue != null) {
                            if (tempValue.getValue(DtLookup.class).getValue() instanceof DtText) {
                                sortRowsByTextColumn(dtRows, sortOrder, columnNameToSort);
                            } else if (tempValue.getValue(DtLookup.class).getValue() instanceof DtNumber) {
                                sortRowsByNumber(dtRows, sortOrder, columnNameToSort);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sort rows by multiple columns
     * <p>
     * see {@link SortColumn} to know valid sort columns data object
     *
     * @param dtRows:         Values must be sorted
     * @param sortColumnList: list of sort columns (sort column include column name and column sort order)
     */
    public void sortRowsByColumns(DtRows dtRows, List<SortColumn> sortColumnList) {

        // Rows may omit columns, so the row with the most entries is taken as the sample for
        // column types. On a tie the earliest such row is kept, because the size test is strict.
        if (dtRows != null && dtRows.getRows().size() > 0) {
            Map<String, DataType> columnDataType = new HashMap<String, DataType>();
            DtRow dtRowToGetColumnAndDataType = null;
            for (DtRow tempRow : dtRows.getRows()) {
                if (dtRowToGetColumnAndDataType == null) {
                    dtRowToGetColumnAndDataType = tempRow;
                }
                if (tempRow.entrySet().size() > dtRowToGetColumnAndDataType.entrySet().size()) {
                    dtRowToGetColumnAndDataType = tempRow;
                }
            }

            // Null values are left out of the map. A column that is null in the sample row
            // therefore has no type, and its SortColumn is skipped below.
            for (Map.Entry<String, GnValue> dataTypeEntry : dtRowToGetColumnAndDataType.entrySet()) {
                if(dataTypeEntry.getValue()!=null) {
                    columnDataType.put(dataTypeEntry.getKey(), dataTypeEntry.getValue().getDataType());
                }
            }

            if (columnDataType.size() != 0) {
                List<Comparator<DtRow>> comparators = new ArrayList<>();
                // Each SortColumn adds at most one comparator, in list order. A name with no known
                // type adds none and is ignored rather than failing.
                for (SortColumn columnToSort : sortColumnList) {
                    String columnFieldId = columnToSort.getName().toString();
                    DataType dataType = columnDataType.get(columnFieldId);
                    // The order text goes through getEnumByValue, so "ASC" and "DESC" are accepted
                    // alongside the enum's own values.
                    SortOrder sortOrder = SortOrder.getEnumByValue(columnToSort.getOrder().toString());
                    if (dataType == DataType.TEXT) {
                        comparators.add(dtRowsDtTextComparator(columnFieldId, sortOrder));
                    } else if (dataType == DataType.NUMBER) {
                        comparators.add(dtRowsDtNumberComparator(columnFieldId, sortOrder));
                    } else if (dataType == DataType.DATETIME) {
                        comparators.add(dtRowsDtDateComparator(columnFieldId, sortOrder));
                    } else if (dataType == DataType.DATE) {
                        comparators.add(dtRowsDtDateComparator(columnFieldId, sortOrder));
                    } else if (dataType == DataType.EMAIL) {
                        comparators.add(dtRowsDtTextComparator(columnFieldId, sortOrder));
                    } else if (dataType == DataType.ENUM) {
                        comparators.add(dtRowsDtTextComparator(columnFieldId, sortOrder));
                    } else if (dataType == DataType.POINTER) {
                        // Unlike the single-column path, this path uses the first row with a
                        // non-null value in this column to decide between text and number.
                        if (dtRows.getRows().size() > 0) {
                            GnValue tempValue = null;
                            for (DtRow tempDtRow : dtRows.getRows()) {
                                if (tempDtRow.get(columnFieldId) != null) {
                                    tempValue = tempDtRow.get(columnFieldId);
                                    break;
                                }
                            }
                            // If every row is null here, the method returns before sorting at all,
                            // so the other columns in the list are not applied either.
                            if (tempValue == null) {
                                Logger.log(Logger.LogCategory.ACTION, TAG, "Skipping sort all values in sorting column are null");
                                return;
                            }

                            if (tempValue.getValue(DtPointer.class).getValue() instanceof DtText) {
                                comparators.add(dtRowsDtTextComparator(columnFieldId, sortOrder));
                            } else if (tempValue.getValue(DtPointer.class).getValue() instanceof DtNumber) {
                                comparators.add(dtRowsDtNumberComparator(columnFieldId, sortOrder));
                            }
                        }
                    } else if (dataType == DataType.LOOKUP) {
                        // Same first-non-null-row rule as pointer columns, read through DtLookup.
                        if (dtRows.getRows().size() > 0) {

                            GnValue tempValue = null;
                            for (DtRow tempDtRow : dtRows.getRows()) {
                                if (tempDtRow.get(columnFieldId) != null) {
                                    tempValue = tempDtRow.get(columnFieldId);
                                    break;
                                }
                            }
                            if (tempValue == null) {
                                Logger.log(Logger.LogCategory.ACTION, TAG, "Skipping sort all values in sorting column are null");
                                return;
                            }

                            if (tempValue.getValue(DtLookup.class).getValue() instanceof DtText) {
                                comparators.add(dtRowsDtTextComparator(columnFieldId, sortOrder));
                            } else if (tempValue.getValue(DtLookup.class).getValue() instanceof DtNumber) {
                                comparators.add(dtRowsDtNumberComparator(columnFieldId, sortOrder));
                            }
                        }
                    }
                }

                // chainedComparator takes an array, and Java cannot create a generic array
                // directly, so a raw array is built and cast.
                Comparator<DtRow>[] comparatorArray = (Comparator<DtRow>[]) comparators.toArray(new Comparator[comparators.size()]);

                Comparator<DtRow> sortingDtRowComparatorChain = null;
                if (comparatorArray.length > 0) {
                    // The chain asks each comparator in turn and returns the first non-zero
                    // result. With name ASC then age DESC, rows (Ann,30), (Bob,20), (Ann,40)
                    // become (Ann,40), (Ann,30), (Bob,20).
                    sortingDtRowComparatorChain = ComparatorUtils.chainedComparator(comparatorArray);
                }

                if (sortingDtRowComparatorChain != null) {
                    // Collections.sort is stable, so rows equal under every comparator keep their
                    // relative order in the list that getRows returns.
                    Collections.sort(dtRows.getRows(), sortingDtRowComparatorChain);
                }
            }
        }
    }

    /**
     * Uses the date comparator, so it also accepts number and time cells that unwrap to a long. An
     * empty list is left untouched.
     */
    public void sortRowsByDate(DtRows dtRows, SortOrder sortOrder, String columnNameToSort) {
        if (dtRows.getRows().size() > 0) {
            Collections.sort(dtRows.getRows(), dtRowsDtDateComparator(columnNameToSort, sortOrder));
        }
    }

    /**
     * Orders by the double value of each cell; an empty list is left untouched.
     */
    public void sortRowsByNumber(DtRows dtRows, SortOrder sortOrder, String columnNameToSort) {
        if (dtRows.getRows().size() > 0)
            Collections.sort(dtRows.getRows(), dtRowsDtNumberComparator(columnNameToSort, sortOrder));
    }

    /**
     * Orders by each cell's text under the app locale's collation; a null table or an empty list
     * is left untouched.
     */
    public void sortRowsByTextColumn(DtRows dtRows, SortOrder sortOrder, String columnNameToSort) {
        if (dtRows != null && dtRows.getRows().size() > 0)
            Collections.sort(dtRows.getRows(), dtRowsDtTextComparator(columnNameToSort, sortOrder));
    }

    private Comparator<DtRow> dtRowsDtTextComparator(String columnName, SortOrder sortType) {

        // The Collator is built once per comparator from the application's locale code. Letters
        // are therefore ranked by that language's rules rather than by raw character codes.
        final Collator usCollator = Collator.getInstance(new Locale(ObrolioLauncherApplication.getLocaleCode()));
        return (DtRow firstRow, DtRow secondRow) -> {
            // compare 2 DtRows
            String firstRowValue = null;
            // A row without this column keeps null and so sorts as a missing value.
            for (Map.Entry<String, GnValue> colEntry : firstRow.entrySet()) {
                if (colEntry.getKey().equals(columnName)) {
                    firstRowValue = unwrapSortingColumnAsString(colEntry.getValue());
                    break;
                }
            }

            String secondRowValue = null;
            for (Map.Entry<String, GnValue> colEntry : secondRow.entrySet()) {
                if (colEntry.getKey().equals(columnName)) {
                    secondRowValue = unwrapSortingColumnAsString(colEntry.getValue());
                    break;
                }
            }

            // Two missing values compare equal, so their relative order is kept by the stable
            // sort.
            if (firstRowValue == null && secondRowValue == null)
                return 0;

            // REGULAR places missing values first. REVERSE swaps the collator arguments and also
            // moves missing values to the end.
            if (sortType.equals(SortOrder.REGULAR)) {
                if (firstRowValue == null && secondRowValue != null)
                    return -1;
                else if (firstRowValue != null && secondRowValue == null)
                    return 1;
                return usCollator.compare(firstRowValue, secondRowValue);
            } else if (sortType.equals(SortOrder.REVERSE)) {
                if (firstRowValue == null && secondRowValue != null)
                    return 1;
                else if (firstRowValue != null && secondRowValue == null)
                    return -1;
                return usCollator.compare(secondRowValue, firstRowValue);
            } else {
                return 1;
            }
        };
    }

    /**
     * Values come from unwrapSortingColumnAsNumber, so a cell that cannot be read or parsed
     * becomes null and counts as missing.
     */
    private Comparator<DtRow> dtRowsDtNumberComparator(String columnName, SortOrder sortType) {

        return (DtRow firstRow, DtRow secondRow) -> {
            // compare 2 DtRows
            Double firstRowValue = null;
            for (Map.Entry<String, GnValue> colEntry : firstRow.entrySet()) {
                if (colEntry.getKey().equals(columnName)) {
                    firstRowValue = unwrapSortingColumnAsNumber(colEntry.getValue());
                    break;
                }
            }

            Double secondRowValue = null;
            for (Map.Entry<String, GnValue> colEntry : secondRow.entrySet()) {
                if (colEntry.getKey().equals(columnName)) {
                    secondRowValue = unwrapSortingColumnAsNumber(colEntry.getValue());
                    break;
                }
            }

            // ObjectUtils.compare ranks null below any value, and two nulls compare equal. The
            // values 2.0, null, 1.5 sort to null, 1.5, 2.0 under REGULAR and to 2.0, 1.5, null
            // under REVERSE, because the arguments are swapped.
            if (sortType.equals(SortOrder.REGULAR)) {
                return ObjectUtils.compare(firstRowValue, secondRowValue);
            } else if (sortType.equals(SortOrder.REVERSE)) {
                return ObjectUtils.compare(secondRowValue, firstRowValue);
            } else {
                return 1;
            }
        };
    }

    /**
     * Compares the long each cell converts to in unwrapSortingColumnAsDate, with missing or
     * unreadable cells treated as null.
     */
    private Comparator<DtRow> dtRowsDtDateComparator(String columnName, SortOrder sortType) {

        return (DtRow firstRow, DtRow secondRow) -> {
            // compare 2 DtRows.
            Long firstRowValue = null;
            for (Map.Entry<String, GnValue> colEntry : firstRow.entrySet()) {
                if (colEntry.getKey().equals(columnName)) {
                    // A null GnValue is skipped here, so the unwrap helper is never handed null
                    // from this comparator.
                    if (colEntry.getValue() != null)
                        firstRowValue = unwrapSortingColumnAsDate(colEntry.getValue());
                    break;
                }
            }

            Long secondRowValue = null;
            for (Map.Entry<String, GnValue> colEntry : secondRow.entrySet()) {
                if (colEntry.getKey().equals(columnName)) {
                    if (colEntry.getValue() != null)
                        secondRowValue = unwrapSortingColumnAsDate(colEntry.getValue());
                    break;
                }
            }

            if (firstRowValue == null && secondRowValue == null)
                return 0;

            // The null handling matches the number comparator: missing dates come first for
            // REGULAR and last for REVERSE.
            if (sortType.equals(SortOrder.REGULAR)) {
                return ObjectUtils.compare(firstRowValue, secondRowValue);
            } else if (sortType.equals(SortOrder.REVERSE)) {
                return ObjectUtils.compare(secondRowValue, firstRowValue);
            } else {
                return 1;
            }
        };
    }

    /**
     * Turns a cell into the string it is sorted by. Any exception, such as a null value or a
     * getValue type mismatch, yields null, so the row sorts as missing.
     */
    private String unwrapSortingColumnAsString(GnValue value) {
        String str;
        try {
            switch (value.getDataType()) {
                case TEXT: {
                    str = value.getValue(DtText.class).getText();
                    break;
                }
                case EMAIL: {
                    // Only the first address of an email cell counts; a cell with no addresses
                    // gives null.
                    str = value.getValue(DtEmail.class).getEmails().size() > 0 ? value.getValue(DtEmail.class).getEmails().get(0).getEmail() : null;
                    break;
                }
                case POINTER: {
                    str = value.getValue(DtPointer.class).getValueAsString();
                    break;
                }
                case LOOKUP: {
                    str = value.getValue(DtLookup.class).getValueAsString();
                    break;
                }
                case ENUM: {
                    // Enum cells sort by the localized label currently shown, not by any stored
                    // key.
                    str = value.getValue(DtEnum.class).getCurrentLocalizedValue();
                    break;
                }
                default: {
                    // Every other type falls back to the GnValue's toString form.
                    str = String.valueOf(value.toString());
                }
            }
            return str;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns a cell into a Double for sorting. A failed parse or any other exception returns null,
     * which the comparator treats as missing.
     */
    private Double unwrapSortingColumnAsNumber(GnValue value) {
        Double val;
        try {
            switch (value.getDataType()) {
                case NUMBER: {
                    val = value.getValue(DtNumber.class).getNumber().doubleValue();
                    break;
                }
                case POINTER: {
                    // A pointer that wraps a DtNumber is read from that wrapped value. Otherwise
                    // the GnValue's text must parse as a double, so "3.5" works and "abc" becomes
                    // null.
                    if (value.getValue(DtPointer.class).getValue() instanceof DtNumber)
                        val = value.getValue(DtPointer.class).getValue().getValue(DtNumber.class).getNumber().doubleValue();
                    else
                        val = Double.parseDouble(value.toString());
                    break;
                }
                case LOOKUP: {
                    // A lookup that wraps a DtNumber is read through getValue(DtNumber.class) on
                    // the DtLookup. Otherwise its text form is parsed like the pointer case.
                    if (value.getValue(DtLookup.class).getValue() instanceof DtNumber)
                        val = value.getValue(DtLookup.class).getValue(DtNumber.class).getNumber().doubleValue();
                    else
                        val = Double.parseDouble(value.toString());
                    break;
                }
                default: {
                    // Other types must print as a number. For example, a TEXT cell showing "42"
                    // sorts as 42.0.
                    val = Double.parseDouble(value.toString());
                }
            }
            return val;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns a cell into a Long for date ordering. DATE, DATETIME and TIME give their stored long
     * values, and failures give null.
     */
    private Long unwrapSortingColumnAsDate(GnValue value) {
        Long val;
        try {
            switch (value.getDataType()) {
                case NUMBER: {
                    // The cast succeeds only when the number is held as a Long. Any other Number
                    // type throws ClassCastException, which is caught below and yields null.
                    val = (Long) value.getValue(DtNumber.class).getNumber();
                    val.longValue();
                    break;
                }
                case DATE: {
                    val = value.getValue(DtDate.class).getDate();
                    break;
                }
                case DATETIME: {
                    val = value.getValue(DtDateTime.class).getDateTime();
                    break;
                }
                case TIME: {
                    val = value.getValue(DtTime.class).getTime();
                    break;
                }
                default: {
                    // Other types must print as a whole number. "1700" parses, while "17.5" throws
                    // NumberFormatException and the cell counts as missing.
                    val = Long.parseLong(value.toString());
                }
            }
            return val;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
